/*
 * Copies values that arrive as method-call arguments into Couchbase Lite mutable documents, one
 * field at a time. The entry functions for user profiles, activity events, training preferences,
 * coach–athlete links and pace definitions call small put helpers. Each helper reads one key from
 * MethodArguments and writes it under the same key in the document. Nested maps and lists are
 * rebuilt as Dictionary and Array values by private builders, which replace a missing or wrongly
 * typed entry with 0, 0.0, false or an empty string. Every helper changes the passed document in
 * place, and those that return it hand back that same document, so calls can be chained or run in
 * any order.
 */
package app.sync.mapping

import app.channel.MethodArguments
import app.model.ActivityType
import app.model.NameValue
import com.couchbase.lite.Array
import com.couchbase.lite.Dictionary
import com.couchbase.lite.MutableArray
import com.couchbase.lite.MutableDictionary
import com.couchbase.lite.MutableDocument

/**
 * Writes only the createdBy integer; applyActivityEvent uses it as the whole type-specific payload
 * for Note events.
 */
fun applyCreatedBy(document: MutableDocument, args: MethodArguments) {
    putInt(document, args, "createdBy")
}

/**
 * A null value removes the key from the document, so the key is absent. The other helpers here
 * write an explicit null instead, which leaves the key present with a null value.
 */
fun putNullableDouble(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val value = args.getNullableDouble(key)
    return if (value == null) document.remove(key) else document.setDouble(key, value)
}

/**
 * Always writes the dictionary, even when the argument map is null; both privacy levels then
 * default to 0. The cast accepts only a boxed Int, so a value of any other numeric type also
 * becomes 0.
 */
fun putPrivacyDictionary(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    // Reusing the dictionary already on the document keeps any keys this function does not set.
    // Only the two privacy fields are overwritten.
    val dict = document.getDictionary(key) ?: MutableDictionary()
    dict.setInt("profilePrivacy", map?.get("profilePrivacy") as? Int ?: 0)
    dict.setInt("calendarPrivacy", map?.get("calendarPrivacy") as? Int ?: 0)
    return document.setDictionary(key, dict)
}

/**
 * Type-specific fields for QualitySession events. Warmup and cooldown amounts are always written,
 * while their completed values may be removed when absent.
 */
fun applyQualitySession(document: MutableDocument, args: MethodArguments) {
    putDouble(document, args, "warmup")
    putInt(document, args, "warmupUnits")
    putNullableDouble(document, args, "warmupCompleted")
    putDouble(document, args, "cooldown")
    putInt(document, args, "cooldownUnits")
    putNullableDouble(document, args, "cooldownCompleted")
    putPerformanceScores(document, args, "workoutAccuracy")
    // The items array is built from scratch and replaces the stored one, so any earlier items are
    // dropped rather than merged. A missing list produces an empty array, not null.
    val arr = MutableArray()
    val list = args.getList<Map<String, Any?>>("items") ?: emptyList()
    for (item in list) {
        arr.addDictionary(buildWorkoutItem(item))
    }
    document.setArray("items", arr)
}

/**
 * Writes whatever getNullableString returns for the key, including null, so a missing argument
 * clears the stored string.
 */
fun putOptionalString(document: MutableDocument, args: MethodArguments, key: String): MutableDocument =
    document.setString(key, args.getNullableString(key))

/**
 * A null argument map stores null under the key. Otherwise the existing nested dictionary is
 * updated: hasActivePlan defaults to false, and the two end dates are written as given, so they
 * may be null.
 */
fun putSubscriptionPlan(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    return if (map == null) {
        document.setDictionary(key, null)
    } else {
        val dict = document.getDictionary(key) ?: MutableDictionary()
        dict.setBoolean("hasActivePlan", map["hasActivePlan"] as? Boolean ?: false)
        dict.setString("planEndDate", map["planEndDate"] as? String)
        dict.setString("subscriptionEndDate", map["subscriptionEndDate"] as? String)
        document.setDictionary(key, dict)
    }
}

/**
 * Writes every user-profile field from the arguments and returns the same document. Each helper
 * touches only its own key, so the order of these calls does not change the result.
 */
fun applyUserProfile(document: MutableDocument, args: MethodArguments): MutableDocument {
    putInt(document, args, "userId")
    putStringOrNull(document, args, "createdAt")
    putStringOrNull(document, args, "updatedAt")
    putOptionalString(document, args, "userType")
    putOptionalString(document, args, "email")
    putOptionalString(document, args, "picture")
    putOptionalString(document, args, "coachingGroupImage")
    putInt(document, args, "userOptionFlags")
    putInt(document, args, "coachingModuleState")
    putSubscriptionStatus(document, args, "vdotAthleteState")
    putSubscriptionPlan(document, args, "trainingPlanState")
    putInt(document, args, "healthKitSyncOptions")
    putBoolean(document, args, "joinedVdotChallenge")
    putBoolean(document, args, "excludeFromVdotRanking")
    putBoolean(document, args, "isInternalCoach")
    putOptionalString(document, args, "firstName")
    putOptionalString(document, args, "lastName")
    putStringOrNull(document, args, "dateOfBirth")
    putInt(document, args, "gender")
    putPrivacyDictionary(document, args, "privacyOptions")
    putOptionalString(document, args, "location")
    putOptionalString(document, args, "countryCode")
    putOptionalString(document, args, "stateCode")
    putOptionalString(document, args, "miKm")
    putInt(document, args, "preferredUnit")
    putInt(document, args, "calendarStartDay")
    putDouble(document, args, "vdot")
    putNameValueArray(document, args, "analyticsProperties")
    putConnectedServices(document, args, "connectedServices")
    return document
}

/**
 * Like putPrivacyDictionary, this always writes the dictionary. With a null map, subscriptionState
 * and daysLeft become 0 and trialStartedAt becomes null.
 */
fun putSubscriptionStatus(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    val dict = document.getDictionary(key) ?: MutableDictionary()
    dict.setInt("subscriptionState", map?.get("subscriptionState") as? Int ?: 0)
    dict.setInt("daysLeft", map?.get("daysLeft") as? Int ?: 0)
    dict.setString("trialStartedAt", map?.get("trialStartedAt") as? String)
    return document.setDictionary(key, dict)
}

/**
 * A null list stores null. Otherwise each element becomes a title/url dictionary with empty-string
 * defaults, and the result replaces any existing array.
 */
fun putVideos(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val list = args.getList<Map<String, Any?>>(key)
    return if (list == null) {
        document.setArray(key, null)
    } else {
        val arr = MutableArray()
        for (item in list) {
            val dict = MutableDictionary()
            dict.setString("title", item["title"] as? String ?: "")
            dict.setString("url", item["url"] as? String ?: "")
            arr.addDictionary(dict)
        }
        document.setArray(key, arr)
    }
}

/**
 * Shared by quality sessions and timed workouts. The three scores default to 0.0, and the feedback
 * array is always rebuilt, even when other keys of the existing dictionary are kept.
 */
fun putPerformanceScores(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    return if (map == null) {
        document.setDictionary(key, null)
    } else {
        val dict = document.getDictionary(key) ?: MutableDictionary()
        dict.setDouble("pacesScore", map["pacesScore"] as? Double ?: 0.0)
        dict.setDouble("distanceScore", map["distanceScore"] as? Double ?: 0.0)
        dict.setDouble("overallScore", map["overallScore"] as? Double ?: 0.0)
        // The cast does not check element types. A missing or non-list feedback value becomes an
        // empty array.
        dict.setArray("feedback", buildIntArray(map["feedback"] as? List<Int> ?: emptyList()))
        document.setDictionary(key, dict)
    }
}

/**
 * Turns one cross-training item into a dictionary holding itemType and a copy of its payload map.
 * A missing payload becomes an empty dictionary.
 */
private fun buildItemDictionary(item: Map<String, Any?>): Dictionary {
    val dict = MutableDictionary()
    dict.setInt("itemType", item["itemType"] as? Int ?: 0)
    // Any map is accepted as the payload and passed whole to the MutableDictionary constructor, so
    // its nested contents are stored without per-key checks.
    val payload = item["payload"] as? Map<String, Any?> ?: hashMapOf()
    dict.setDictionary("payload", MutableDictionary(payload))
    return dict
}

/**
 * Builds the same six fields as applyPaceDefinition, but reads them from a nested map instead of
 * top-level arguments, with 0 or empty-string defaults.
 */
private fun buildCustomPaceDictionary(customPace: Map<String, Any?>): Dictionary {
    val dict = MutableDictionary()
    dict.setString("id", customPace["id"] as? String ?: "")
    dict.setString("name", customPace["name"] as? String ?: "")
    dict.setInt("paceType", customPace["paceType"] as? Int ?: 0)
    dict.setDouble("percentage", customPace["percentage"] as? Double ?: 0.0)
    dict.setDouble("distanceMeters", customPace["distanceMeters"] as? Double ?: 0.0)
    dict.setInt("distanceUnit", customPace["distanceUnit"] as? Int ?: 0)
    return dict
}

/**
 * Copies the integers into a new MutableArray in list order; an empty list gives an empty array.
 */
private fun buildIntArray(values: List<Int>): Array {
    val arr = MutableArray()
    for (v in values) arr.addInt(v)
    return arr
}

/**
 * Builds one interval entry with numeric and text defaults, plus its list of logged repetitions.
 */
private fun buildRepetitionEntry(entry: Map<String, Any?>): Dictionary {
    val dict = MutableDictionary()
    dict.setDouble("distance", entry["distance"] as? Double ?: 0.0)
    dict.setDouble("pace", entry["pace"] as? Double ?: 0.0)
    dict.setInt("multiple", entry["multiple"] as? Int ?: 0)
    dict.setInt("distanceUnits", entry["distanceUnits"] as? Int ?: 0)
    dict.setInt("paceLengthUnits", entry["paceLengthUnits"] as? Int ?: 0)
    dict.setDouble("betweenRecoveryAmount", entry["betweenRecoveryAmount"] as? Double ?: 0.0)
    dict.setInt("betweenRecoveryUnits", entry["betweenRecoveryUnits"] as? Int ?: 0)
    dict.setInt("recoveryUnit", entry["recoveryUnit"] as? Int ?: 0)
    dict.setString("customText", entry["customText"] as? String ?: "")
    val arr = MutableArray()
    // Only an ArrayList passes this cast, and any other value yields no repetitions. Each
    // repetition keeps just its pace and paceScore, defaulting to 0.0.
    for (rep in (entry["loggedRepetitions"] as? ArrayList<Map<String, Any?>>) ?: ArrayList()) {
        val repDict = MutableDictionary()
        repDict.setDouble("repetitionPace", rep["repetitionPace"] as? Double ?: 0.0)
        repDict.setDouble("paceScore", rep["paceScore"] as? Double ?: 0.0)
        arr.addDictionary(repDict)
    }
    dict.setArray("loggedRepetitions", arr)
    return dict
}

/**
 * Builds one workout item. Its repeatItems hold further workout items built by this same function,
 * so nesting is as deep as the input.
 */
private fun buildWorkoutItem(item: Map<String, Any?>): Dictionary {
    val dict = MutableDictionary()
    dict.setInt("sessionType", item["sessionType"] as? Int ?: 0)
    dict.setInt("repeatCount", item["repeatCount"] as? Int ?: 0)
    // entries array
    val entriesArr = MutableArray()
    for (entry in (item["entries"] as? ArrayList<Map<String, Any?>>) ?: ArrayList()) {
        entriesArr.addDictionary(buildRepetitionEntry(entry))
    }
    dict.setArray("entries", entriesArr)
    // repeatItems array (recursive)
    val repeatArr = MutableArray()
    // The recursion ends when an item has no repeatItems ArrayList, because that case iterates an
    // empty list. An item with two levels of repeats therefore produces three nested calls.
    for (sub in (item["repeatItems"] as? ArrayList<Map<String, Any?>>) ?: ArrayList()) {
        repeatArr.addDictionary(buildWorkoutItem(sub))
    }
    dict.setArray("repeatItems", repeatArr)
    // strides optional nested map
    val stridesMap = item["strides"] as? Map<String, Any?>
    // Strides and customPace are written explicitly as null when absent, so every item dictionary
    // carries both keys.
    if (stridesMap != null) dict.setDictionary("strides", buildStridesDictionary(stridesMap)) else dict.setDictionary("strides", null)
    // customPace optional
    val customPace = item["customPace"] as? Map<String, Any?>
    if (customPace != null) dict.setDictionary("customPace", buildCustomPaceDictionary(customPace)) else dict.setDictionary("customPace", null)
    return dict
}

/**
 * Always returns a complete strides dictionary with count, distance and recoveryDistance. The
 * sub-dictionaries get 0 defaults when their maps are missing.
 */
private fun buildStridesDictionary(stridesItem: Map<String, Any?>): Dictionary {
    val dict = MutableDictionary()
    val distDict = MutableDictionary()
    val recDict = MutableDictionary()
    // A missing distance or recoveryDistance map is replaced by an empty map, which sends every
    // field below to its default.
    val dist = (stridesItem["distance"] as? Map<String, Any?>) ?: hashMapOf()
    distDict.setDouble("value", dist["value"] as? Double ?: 0.0)
    distDict.setInt("distanceUnit", dist["distanceUnit"] as? Int ?: 0)
    val rec = (stridesItem["recoveryDistance"] as? Map<String, Any?>) ?: hashMapOf()
    recDict.setDouble("value", rec["value"] as? Double ?: 0.0)
    recDict.setInt("recoveryUnit", rec["recoveryUnit"] as? Int ?: 0)
    dict.setInt("count", stridesItem["count"] as? Int ?: 0)
    dict.setDictionary("distance", distDict)
    dict.setDictionary("recoveryDistance", recDict)
    return dict
}

/**
 * Type-specific fields for Race events, all flat values. The warmup and cooldown here are plain
 * numbers with units, unlike the nested distance dictionaries used for cross-training.
 */
fun applyRaceEvent(document: MutableDocument, args: MethodArguments) {
    putInt(document, args, "raceType")
    putOptionalString(document, args, "raceName")
    putDouble(document, args, "raceDistance")
    putInt(document, args, "raceUnits")
    putDouble(document, args, "athleteTime")
    putDouble(document, args, "warmup")
    putInt(document, args, "warmupUnits")
    putDouble(document, args, "cooldown")
    putInt(document, args, "cooldownUnits")
    putDouble(document, args, "planPredictedTime")
    putInt(document, args, "virtualRaceId")
    putBoolean(document, args, "isVdotChallenge")
}

/**
 * Writes the training-preference fields and returns the document. trainingDays is stored as an
 * integer array, or as null when the argument list is absent.
 */
fun applyTrainingPreferences(document: MutableDocument, args: MethodArguments): MutableDocument {
    putInt(document, args, "userId")
    putStringOrNull(document, args, "pausedAt")
    putInt(document, args, "goal")
    putInt(document, args, "phase")
    putDouble(document, args, "weeklyMeters")
    putIntArray(document, args, "trainingDays")
    putInt(document, args, "distancePreference")
    return document
}

/**
 * Stores the value that args.bool returns for the key.
 */
fun putBoolean(document: MutableDocument, args: MethodArguments, key: String): MutableDocument =
    document.setBoolean(key, args.bool(key))

/**
 * Writes the fields every event has, then the extra fields chosen by eventType. For example, a raw
 * value that maps to Race also gets the applyRaceEvent fields.
 */
fun applyActivityEvent(document: MutableDocument, args: MethodArguments): MutableDocument {
    putInt(document, args, "userId")
    putOptionalString(document, args, "guid")
    putStringOrNull(document, args, "updatedAt")
    putInt(document, args, "eventType")
    putStringOrNull(document, args, "eventDate")
    putStringOrNull(document, args, "hiddenBefore")
    putInt(document, args, "dayOrder")
    putOptionalString(document, args, "customName")
    putInt(document, args, "status")
    putOptionalString(document, args, "coachNotes")
    putOptionalString(document, args, "notes")
    putInt(document, args, "lastEditBy")
    putInt(document, args, "athletePlanId")
    putBoolean(document, args, "hasAttachedChat")
    putStringOrNull(document, args, "chatUpdatedAt")
    putVideos(document, args, "videos")
    putImportedActivity(document, args, "importedActivitySummary")

    // The type is read again from the arguments rather than from the document, and it matches the
    // value just written under eventType.
    val eventTypeInt = args.int("eventType")
    // An unknown raw value makes the function return early, leaving only the common fields
    // written.
    val eventType = ActivityType.fromRawValue(eventTypeInt) ?: return document
    when (eventType) {
        ActivityType.EasyPace -> {
            applyTimedWorkout(document, args)
        }
        ActivityType.QualitySession -> {
            applyQualitySession(document, args)
        }
        ActivityType.Race -> {
            applyRaceEvent(document, args)
        }
        ActivityType.CrossTraining -> {
            applyCrossTraining(document, args)
        }
        ActivityType.ImportedActivity -> {
            applyImportedDistance(document, args)
        }
        ActivityType.Note -> {
            applyCreatedBy(document, args)
        }
        else -> {
            // no extra fields
        }
    }
    return document
}

/**
 * Writes the link record's id, both party ids and the optional group and notes.
 */
fun applyCoachAthleteLink(document: MutableDocument, args: MethodArguments): MutableDocument {
    putInt(document, args, "id")
    putInt(document, args, "coachId")
    putInt(document, args, "athleteId")
    putOptionalString(document, args, "athleteGroup")
    putOptionalString(document, args, "notes")
    return document
}

/**
 * Always writes the dictionary. The items array is rebuilt each time, so a null map or a
 * non-ArrayList items value leaves an empty array.
 */
fun putConnectedServices(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    // The existing dictionary is reused so keys other than items survive; only items is replaced.
    val dict = document.getDictionary(key) ?: MutableDictionary()
    val items = map?.get("items") as? ArrayList<Map<String, Any?>>
    val arr = MutableArray()
    for (item in items ?: ArrayList()) {
        val itemDict = MutableDictionary()
        // A missing or non-Int source becomes -1 here, whereas the other integer fields in this
        // file default to 0.
        itemDict.setInt("source", item["source"] as? Int ?: -1)
        itemDict.setString("connectedAt", item["connectedAt"] as? String ?: "")
        arr.addDictionary(itemDict)
    }
    dict.setArray("items", arr)
    return document.setDictionary(key, dict)
}

/**
 * Type-specific fields for CrossTraining events. The warmup and cooldown are nested distance
 * dictionaries, and the items list is rebuilt from scratch on each call.
 */
fun applyCrossTraining(document: MutableDocument, args: MethodArguments) {
    putDouble(document, args, "distance")
    putInt(document, args, "distanceUnit")
    putInt(document, args, "crossTrainingType")
    putInt(document, args, "crossTrainingEffort")
    putOptionalString(document, args, "otherTrainingName")
    putIdentityDictionary(document, args, "customTraining")
    putDistanceDictionary(document, args, "warmup")
    putDistanceDictionary(document, args, "cooldown")
    val arr = MutableArray()
    for (item in args.getList<Map<String, Any?>>("items") ?: emptyList()) {
        arr.addDictionary(buildItemDictionary(item))
    }
    document.setArray("items", arr)
}

/**
 * Nests the calls because each one returns the document: id is written first, then name.
 */
fun applyIdAndName(document: MutableDocument, args: MethodArguments): MutableDocument =
    putOptionalString(putOptionalString(document, args, "id"), args, "name")

/**
 * Writes the same six pace fields that buildCustomPaceDictionary produces, but at the top level of
 * the document.
 */
fun applyPaceDefinition(document: MutableDocument, args: MethodArguments): MutableDocument {
    putOptionalString(document, args, "id")
    putOptionalString(document, args, "name")
    putInt(document, args, "paceType")
    putDouble(document, args, "percentage")
    putDouble(document, args, "distanceMeters")
    putInt(document, args, "distanceUnit")
    return document
}

/**
 * Same two writes as applyIdAndName, producing the same result.
 */
fun applyNamedIdentity(document: MutableDocument, args: MethodArguments): MutableDocument =
    putOptionalString(putOptionalString(document, args, "id"), args, "name")

/**
 * A null map stores null. Otherwise the existing dictionary gets id and name, each defaulting to
 * an empty string.
 */
fun putIdentityDictionary(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    return if (map == null) {
        document.setDictionary(key, null)
    } else {
        val dict = document.getDictionary(key) ?: MutableDictionary()
        dict.setString("id", map["id"] as? String ?: "")
        dict.setString("name", map["name"] as? String ?: "")
        document.setDictionary(key, dict)
    }
}


/**
 * The raw string from args.string is stored only when getDate returns non-null for the key. If
 * getDate returns null for any reason, null is stored, so only values that getDate accepts are
 * kept.
 */
fun putStringOrNull(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val date = args.getDate(key)
    return if (date != null) {
        document.setString(key, args.string(key))
    } else {
        document.setString(key, null)
    }
}

/**
 * A null map stores null. Otherwise the existing dictionary gets value and distanceUnit, both
 * defaulting to 0.
 */
fun putDistanceDictionary(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    return if (map == null) {
        document.setDictionary(key, null)
    } else {
        val dict = document.getDictionary(key) ?: MutableDictionary()
        // Writes through setNumber, and a missing or non-Double value is stored as 0.0.
        dict.setNumber("value", map["value"] as? Double ?: 0.0)
        dict.setInt("distanceUnit", map["distanceUnit"] as? Int ?: 0)
        document.setDictionary(key, dict)
    }
}

/**
 * Stores the value that args.double returns for the key.
 */
fun putDouble(document: MutableDocument, args: MethodArguments, key: String): MutableDocument =
    document.setDouble(key, args.double(key))

/**
 * Type-specific fields for EasyPace events: post-workout strides, distance, timing and pace
 * fields, and accuracy scores.
 */
fun applyTimedWorkout(document: MutableDocument, args: MethodArguments) {
    val postStrides = args.getMap("postStrides")
    // The strides dictionary is built new rather than merged with the stored one; an absent map
    // stores null.
    document.setDictionary("postStrides", if (postStrides != null) buildStridesDictionary(postStrides) else null)
    putDouble(document, args, "distance")
    putInt(document, args, "units")
    putDouble(document, args, "eventTime")
    putDouble(document, args, "slowerPace")
    putInt(document, args, "paceUnit")
    putDouble(document, args, "actualEventTime")
    putPerformanceScores(document, args, "workoutAccuracy")
}

/**
 * ImportedActivity events store only a distance and its unit at the top level. The detailed
 * summary goes through putImportedActivity for every event type.
 */
fun applyImportedDistance(document: MutableDocument, args: MethodArguments) {
    putDouble(document, args, "distance")
    putInt(document, args, "distanceUnit")
}

/**
 * A null map stores null. Otherwise the existing summary dictionary is updated field by field with
 * defaults, and the nested mapInfo is handled separately below.
 */
fun putImportedActivity(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val map = args.getMap(key)
    return if (map == null) {
        document.setDictionary(key, null)
    } else {
        val dict = document.getDictionary(key) ?: MutableDictionary()
        dict.setInt("source", map["source"] as? Int ?: 0)
        dict.setInt("privacy", map["privacy"] as? Int ?: 0)
        dict.setInt("activityType", map["activityType"] as? Int ?: 0)
        dict.setString("sourceName", map["sourceName"] as? String ?: "")
        dict.setString("sportName", map["sportName"] as? String ?: "")
        dict.setString("activityName", map["activityName"] as? String ?: "")
        dict.setString("sourceActivityId", map["sourceActivityId"] as? String ?: "")
        dict.setString("sourceUploadId", map["sourceUploadId"] as? String ?: "")
        dict.setDouble("distanceInMeters", map["distanceInMeters"] as? Double ?: 0.0)
        dict.setInt("distanceUnit", map["distanceUnit"] as? Int ?: 0)
        dict.setDouble("totalTime", map["totalTime"] as? Double ?: 0.0)
        dict.setDouble("averageSpeed", map["averageSpeed"] as? Double ?: 0.0)
        dict.setInt("averageCadence", map["averageCadence"] as? Int ?: 0)
        dict.setInt("averageHeartRate", map["averageHeartRate"] as? Int ?: 0)
        dict.setInt("calories", map["calories"] as? Int ?: 0)
        dict.setInt("elevationGain", map["elevationGain"] as? Int ?: 0)
        // The nested map dictionary is reused when already present, so its other keys survive.
        // When the argument has no mapInfo, null is stored instead.
        val mapInfo = map["mapInfo"] as? Map<String, Any?>
        if (mapInfo != null) {
            val mapInfoDict = dict.getDictionary("mapInfo") ?: MutableDictionary()
            mapInfoDict.setBoolean("hasGpsData", mapInfo["hasGpsData"] as? Boolean ?: false)
            mapInfoDict.setDouble("mapMinLat", mapInfo["mapMinLat"] as? Double ?: 0.0)
            mapInfoDict.setDouble("mapMaxLat", mapInfo["mapMaxLat"] as? Double ?: 0.0)
            mapInfoDict.setDouble("mapMinLng", mapInfo["mapMinLng"] as? Double ?: 0.0)
            mapInfoDict.setDouble("mapMaxLng", mapInfo["mapMaxLng"] as? Double ?: 0.0)
            dict.setDictionary("mapInfo", mapInfoDict)
        } else {
            dict.setDictionary("mapInfo", null)
        }
        document.setDictionary(key, dict)
    }
}

/**
 * Stores the value that args.int returns for the key.
 */
fun putInt(document: MutableDocument, args: MethodArguments, key: String): MutableDocument =
    document.setInt(key, args.int(key))

/**
 * A null list stores null. Otherwise a fresh integer array replaces the stored one.
 */
fun putIntArray(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val list = args.getList<Number>(key)
    return if (list == null) {
        document.setArray(key, null)
    } else {
        val array = MutableArray()
        for (value in list) {
            // toInt truncates fractional numbers, so 3.7 is stored as 3.
            array.addInt(value.toInt())
        }
        document.setArray(key, array)
    }
}

/**
 * A null list stores null. Otherwise each element's name and value become a two-key dictionary, in
 * list order, in a fresh array.
 */
fun putNameValueArray(document: MutableDocument, args: MethodArguments, key: String): MutableDocument {
    val list = args.getTypedList(key)
    return if (list == null) {
        document.setArray(key, null)
    } else {
        val array = MutableArray()
        for (item in list) {
            val dict = MutableDictionary()
            dict.setString("name", item.name)
            dict.setString("value", item.value)
            array.addDictionary(dict)
        }
        document.setArray(key, array)
    }
}
