package app.datacache.bridge

import app.channel.MethodArguments
import app.channel.SimpleMethodHandler
import app.channel.getString
import app.sync.mapping.LogTag
import app.sync.mapping.applyActivityEvent
import app.sync.mapping.applyCoachAthleteLink
import app.sync.mapping.applyIdAndName
import app.sync.mapping.applyNamedIdentity
import app.sync.mapping.applyPaceDefinition
import app.sync.mapping.applyTrainingPreferences
import app.sync.mapping.applyUserProfile
import app.sync.mapping.putOptionalString
import vdot.cache.CouchbaseCache
import com.couchbase.lite.MutableDocument
import common.AppLog
import app.data.CacheError
import app.data.CacheStore

class DocumentSyncTask : SimpleMethodHandler() {

  private val dataService: CacheStore = CouchbaseCache.getInstance()

  /**
   * Only the new-document path calls this. An existing document keeps its stored documentId and
   * type.
   */
  private fun setDocumentKeys(document: MutableDocument, args: MethodArguments) {
    putOptionalString(putOptionalString(document, args, "documentId"), args, "type")
  }

  /**
   * A type that matches no branch applies no fields, so the document is saved without
   * type-specific changes.
   */
  private fun setTypeFields(document: MutableDocument, args: MethodArguments) {
    // Apply the fields specific to the document type
    when (args.getString("type")) {
      "user" -> applyUserProfile(document, args)
      "customPace" -> applyPaceDefinition(document, args)
      "easyPace",
      "qualitySession",
      "dayOff",
      "crossTraining",
      "athleteRace",
      "importedActivity",
      "noteActivity" -> applyActivityEvent(document, args)
      "customCrossTraining" -> applyIdAndName(document, args)
      "customStrengthExercise" -> applyNamedIdentity(document, args)
      "atPrefs" -> applyTrainingPreferences(document, args)
      "coachAthlete" -> applyCoachAthleteLink(document, args)
    }
  }

  private fun save(document: MutableDocument): Boolean {
    val result = dataService.saveDocument(document)
    result.fold({
      // Success: reply with the save result
      this.replySuccess(it)
    }, {
      // Failure: reply with an error
      AppLog.error(LogTag.tagOf(this), "Document save failed: $it")
      this.replyError("${it.ordinal}", "$it")
    }
    )
    // The reply is already sent inside fold. The return value only reports the outcome, and
    // handleCall ignores it.
    return result.isSuccess
  }

  override fun handleCall() {
    val documentId = arguments.getString("documentId")

    // Try to get a mutable version of the document
    dataService.getDocument(documentId).fold(
      { doc ->
        val document = doc.toMutable()

        // Update the fields with the provided values
        setTypeFields(document, arguments)

        // Save or create the document
        save(document)
      },
      {
        // Failed to fetch document, assume it doesn't exist yet
        if (it != CacheError.NOT_FOUND) {
          AppLog.warn(LogTag.tagOf(this), "Failed to fetch document ${it.ordinal}")
        }
        // Every fetch error reaches this point. Errors other than NOT_FOUND are logged but still
        // create a fresh document under the same id.
        val document = MutableDocument(documentId)

        // Set the two top level fields
        setDocumentKeys(document, arguments)

        // Update the fields with the provided values
        setTypeFields(document, arguments)

        // Save or create the document
        this.save(document)
      }
    )
  }
}
