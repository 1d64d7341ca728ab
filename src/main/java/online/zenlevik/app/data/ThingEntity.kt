/*
 * Room row for a thing, indexed on familyId, placeId and barcode. A non-null locallyDeletedAt
 * hides the row from the DAO's active queries.
 */
package online.zenlevik.app.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "things",
    indices = [Index(value = ["familyId"]), Index(value = ["placeId"]), Index(value = ["barcode"])]
)
data class ThingEntity(
    @PrimaryKey val id: Long,
    val uuid: String,
    val version: Int,
    val familyId: Long,
    val placeId: Long?,
    val name: String,
    val notes: String?,
    val custodyStatus: String?,
    val placeName: String?,
    val barcode: String?,
    val locallyDeletedAt: String? = null
)
