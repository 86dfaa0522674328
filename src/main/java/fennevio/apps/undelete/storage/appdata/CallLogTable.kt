package fennevio.apps.undelete.storage.appdata

import fennevio.apps.undelete.storage.sqlite.Cell
import fennevio.apps.undelete.storage.sqlite.IDatabaseFile
import fennevio.apps.undelete.storage.sqlite.Row

/** The calls table of the call log's database; its schema index is the number column's, as SmsStorage's is the address's. */
class CallLogTable : MessageTable {
    constructor(db: IDatabaseFile) : super(db, TABLE_NAME) {
        indexAtNumber()
    }

    constructor(db: String) : super(db, TABLE_NAME) {
        indexAtNumber()
    }

    private fun indexAtNumber() {
        schema.index = (schema.columns.firstOrNull { it.name == numberColumn } ?: throw RuntimeException("Can't find number field in database!")).index
    }

    /** A call counts only with a number (text) and a date. */
    override fun matches(cell: Cell) = super.matches(cell) && cell.getValue(numberColumn) is String && cell.getValue(dateColumn) is Number

    companion object {
        const val databaseName = "calllog.db"
        const val TABLE_NAME = "calls"
        const val numberColumn = "number"
        const val dateColumn = "date"
        const val typeColumn = "type"
        const val durationColumn = "duration"

        @JvmStatic
        fun getNumber(row: Row) = row.getValue(numberColumn)?.toString() ?: ""

        @JvmStatic
        fun getDate(row: Row) = (row.getValue(dateColumn) as? Number)?.toLong() ?: 0L

        @JvmStatic
        fun getType(row: Row) = (row.getValue(typeColumn) as? Number)?.toInt() ?: 0

        @JvmStatic
        fun getDuration(row: Row) = (row.getValue(durationColumn) as? Number)?.toLong() ?: 0L
    }
}
