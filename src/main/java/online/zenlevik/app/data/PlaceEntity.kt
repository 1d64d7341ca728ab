package online.zenlevik.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Место — локация в дереве: parentId = null → верх иерархии. */
@Entity(tableName = "places")
data class PlaceEntity(
    @PrimaryKey val id: Long,
    val uuid: String,
    val version: Int,
    val familyId: Long,
    val homeId: Long,
    val parentId: Long?,
    val name: String,
    val description: String?,
    val labelCode: String?
)
