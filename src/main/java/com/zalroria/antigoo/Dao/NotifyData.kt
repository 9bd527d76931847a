package com.zalroria.antigoo.Dao

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Rows get a generated id; the uid column is unique, so a second row with the same uid is rejected
 * on insert.
 */
@Entity(indices = [Index(value = ["uid"], unique = true)])

data class NotifyData(
    @ColumnInfo(name = "uid") val uid: String,
    @ColumnInfo(name = "title") val title: String?,
    @ColumnInfo(name = "text") val text: String?,
    @ColumnInfo(name = "app") val app: String?,
    @ColumnInfo(name = "action") val action: String?,
    @ColumnInfo(name = "blob") val image: String?,
    @ColumnInfo(name = "important") val type: Int,
    @ColumnInfo(name = "icon") val icon: String?,

) {
    @PrimaryKey(autoGenerate = true)
    var id : Int = 0
}
