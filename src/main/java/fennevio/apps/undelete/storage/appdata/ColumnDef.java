package fennevio.apps.undelete.storage.appdata;

import fennevio.apps.undelete.storage.sqlite.Kind;

/** One column of a table, as PRAGMA table_info describes it: position, name, type affinity. */
public class ColumnDef
{
    private final int index;
    private final String name;
    private Kind type;
    private boolean haveDefault;
    private boolean nullable;

    public ColumnDef(int index, String name, Kind type, boolean haveDefault, boolean nullable)
    {
        this.index = index;
        this.name = name;
        this.type = type;
        this.haveDefault = haveDefault;
        this.nullable = nullable;
    }

    /** The SQLite type affinity of a declared column type, as a Kind. */
    public static Kind affinity(String declared)
    {
        String t = declared == null ? "" : declared.toUpperCase(java.util.Locale.US);
        if (t.contains("INT")) return Kind.Integer;
        if (t.contains("CHAR") || t.contains("CLOB") || t.contains("TEXT")) return Kind.String;
        if (t.isEmpty() || t.contains("BLOB")) return Kind.Any;
        return Kind.Float;
    }

    public int getIndex() { return index; }

    public String getName() { return name; }

    public Kind getType() { return type; }

    public void setType(Kind type) { this.type = type; }

    public void setHaveDefault(boolean haveDefault) { this.haveDefault = haveDefault; }

    public void setNullable(boolean nullable) { this.nullable = nullable; }

    /** A column that a record may leave NULL: nullable, or filled by its default. */
    public boolean isOptional() { return nullable || haveDefault; }
}
