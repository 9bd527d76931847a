/*
 * Room access to NotifyData rows: reads all rows or rows by generated id, inserts, and deletes
 * every row, a single row, or rows whose important column (the type field) is 0.
 */
package com.zalroria.antigoo.Dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

@Dao
interface NotifyDataDao {
    @Query("SELECT * FROM NotifyData")
    fun getAll(): List<NotifyData>

    @Query("SELECT * FROM NotifyData WHERE id IN (:userIds)")
    fun loadAllByIds(userIds: IntArray): List<NotifyData>

    /**
     * Default conflict handling aborts, so a uid already stored makes the insert throw.
     */
    @Insert
    fun insertAll(vararg users: NotifyData)

    @Insert
    fun insert(item: NotifyData)

    @Query("DELETE FROM NotifyData")
    fun deleteAll()

    @Query("DELETE FROM NotifyData where important = 0")
    fun deleteUnimportant()

    /**
     * Rows are matched by the generated id primary key.
     */
    @Delete
    fun delete(user: NotifyData)
}
