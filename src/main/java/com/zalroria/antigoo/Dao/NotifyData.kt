package com.zalroria.antigoo.Dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Rows are keyed by the uid column, so a second row with the same uid is rejected on insert.
 */
@Entity

data class NotifyData(
    @PrimaryKey @ColumnInfo(name = "uid") val uid: String,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "text") val text: String?,
    @ColumnInfo(name = "app") val app: String?,
    @ColumnInfo(name = "action") val action: String?,
    @ColumnInfo(name = "blob") val image: String?,
    @ColumnInfo(name = "important") val type: Int,
    @ColumnInfo(name = "icon") val icon: String?,

) {
    var id : Int = 0
}
