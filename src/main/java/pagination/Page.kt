/*
 * Pairs Health Connect records with a page token, exposing only the records.
 */
package pagination

import androidx.health.connect.client.records.Record

class Page<T : Record>(private val records: List<T>, private val pageToken: String?) {

    fun getRecords() = records
}
