/*
 * Holds the SQL text, built once as string constants, that the SDK runs against its local SQLite
 * tables TR1 through TR15: table and index creation, inserts, deletes, updates and selects. Many
 * tables share one pattern: aa groups rows, bb identifies a row, and ff is written as 0 on insert.
 * Page queries read only ff=0 rows, and the setFlagOn updates set ff to 1 by row id. Placeholders
 * are positional, so callers must bind arguments in the order the ? marks appear in each final
 * string.
 */
package com.normezo.sdk;

/**
 * SQL text for the SDK's local tables.
 */
final class SqlStatements {
    /**
     * Private fragments like this are only spliced into the constants below. Their leading and
     * trailing spaces keep the joined words apart.
     */
    private static final String selectAll = " SELECT " + '*';
    /**
     * SQLite reads LIMIT x, y as offset x then count y, so the offset is bound first; binding 20
     * and 10 returns the 21st through 30th matching rows. The cast makes a value bound as text act
     * as an integer.
     */
    private static final String limitClause = " LIMIT " + " cast(? as integer) " + ',' + " cast(? as integer) ";
    /**
     * Has no WHERE of its own, so each user appends one to choose the rows to mark.
     */
    final static String setFlagOn = " SET " + "ff" + "=1 ";
    /**
     * Has no leading keyword or space, so it must follow a " WHERE " or " AND " that supplies
     * them.
     */
    final static String keyEquals = "aa" + "=?";
    /**
     * Unlike keyEquals, this fragment carries its own WHERE and is appended directly after a table
     * name.
     */
    final static String bbEquals = " WHERE " + "bb" + "=?";
    final static String flagZero = "ff" + "=0";
    final static String setFlagByBb = setFlagOn + " WHERE bb=?";
    /**
     * The index name comes out as TR8IS. IF NOT EXISTS lets this and the table creation run
     * repeatedly without error.
     */
    final static String createIndexTr8 = "CREATE INDEX IF NOT EXISTS " + "TR8" + "IS" + " ON " + "TR8" + '(' + "aa" + ')';
    /**
     * Binds a first, then aa.
     */
    final static String selectBbByA = " SELECT bb FROM TR8 WHERE a=? AND " + keyEquals;
    /**
     * Binds a, c, then aa, in that order.
     */
    final static String selectBbByAC = " SELECT bb FROM TR8 WHERE a=? AND c=? AND " + keyEquals;
    final static String deleteTr8 = "DELETE FROM TR8" + bbEquals;
    /**
     * The literal null in bb makes AUTOINCREMENT assign the id, and ff is fixed at 0, so only five
     * values are bound: aa, a, b, c and cc.
     */
    final static String insertTr8 = "INSERT INTO " + "TR8" + '(' +
            "aa" + ',' +
            "a" + ',' +
            "b" + ',' +
            "bb" + ',' +
            "c" + ',' +
            "cc" + ',' +
            "ff" + ')' + " VALUES " + '(' + "?,?,?,null,?,?,0" + ')';
    /**
     * Binds aa, then offset and count. There is no ORDER BY, so SQLite chooses the row order
     * within a page.
     */
    final static String selectTr8Page = selectAll + " FROM TR8 WHERE " + keyEquals + " AND " + flagZero + limitClause;
    /**
     * bb is INTEGER PRIMARY KEY AUTOINCREMENT, so ids keep rising and a deleted id is not handed
     * out again.
     */
    final static String createTableTr8 = "CREATE TABLE IF NOT EXISTS " + "TR8" +
            " (" + "bb" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "a" + " TEXT," +
            "b" + " TEXT," +
            "c" + " TEXT," +
            "aa" + " TEXT," +
            "cc" + " INTEGER ," +
            "ff" + " INTEGER " + ')';
    /**
     * Expands to UPDATE TR8 SET ff=1 WHERE bb=?, which takes a row out of later selectTr8Page
     * results.
     */
    final static String updateTr8 = "UPDATE TR8" + setFlagByBb;
    final static String selectTr7Page = selectAll + " FROM TR7 WHERE " + keyEquals + " AND " + flagZero + limitClause;
    /**
     * A plain INSERT, so a bb already present in TR7 fails on the primary key instead of replacing
     * the row.
     */
    final static String insertTr7 = "INSERT INTO " + "TR7" + '(' +
            "aa" + ',' +
            "bb" + ',' +
            "dd" + ',' +
            "cc" + ',' +
            "ee" + ',' +
            "ff" + ')' + " VALUES " + '(' + "?,?,?,?,?,0" + ')';
    final static String deleteTr7 = "DELETE FROM TR7" + bbEquals;
    /**
     * bb is a TEXT primary key here, so the caller supplies the id rather than SQLite.
     */
    final static String createTableTr7 = "CREATE TABLE IF NOT EXISTS " + "TR7" +
            " (" + "bb" + " TEXT PRIMARY KEY," +
            "aa" + " TEXT," +
            "ee" + " TEXT," +
            "dd" + " INTEGER ," +
            "cc" + " INTEGER ," +
            "ff" + " INTEGER " + ')';
    final static String createIndexTr7 = "CREATE INDEX IF NOT EXISTS " + "TR7" + "IS" + " ON " + "TR7" + '(' + "aa" + ')';
    /**
     * Ordering by cc gives each page a defined position across calls. Binds aa, then offset and
     * count.
     */
    final static String selectTr6Ordered = selectAll + " FROM TR6 WHERE " + keyEquals + " AND " + flagZero + " ORDER BY cc ASC " + limitClause;
    /**
     * Has no ff filter and no LIMIT, so it returns every row for aa, including rows already
     * flagged.
     */
    final static String selectTr6All = selectAll + " FROM TR6 WHERE " + keyEquals + " ORDER BY cc ASC ";
    final static String deleteTr6 = "DELETE FROM TR6" + bbEquals;
    /**
     * Binds six values, aa through e, with ff fixed at 0. A duplicate bb fails on the primary key.
     */
    final static String insertTr6 = "INSERT INTO " + "TR6" + '(' +
            "aa" + ',' +
            "bb" + ',' +
            "dd" + ',' +
            "cc" + ',' +
            "ee" + ',' +
            "e" + ',' +
            "ff" + ')' + " VALUES " + '(' + "?,?,?,?,?,?,0" + ')';
    final static String createIndexTr6 = "CREATE INDEX IF NOT EXISTS " + "TR6" + "IS" + " ON " + "TR6" + '(' + "aa" + ')';
    final static String createTableTr6 = "CREATE TABLE IF NOT EXISTS " + "TR6" + " (" +
            "bb" + " TEXT PRIMARY KEY," +
            "aa" + " TEXT," +
            "ee" + " TEXT," +
            "dd" + " INTEGER ," +
            "cc" + " INTEGER ," +
            "e" + " INTEGER ," +
            "ff" + " INTEGER " + ')';
    /**
     * A WHERE-clause body binding aa and then a LIKE pattern for column a.
     */
    final static String keyEqualsAndLike = keyEquals + " AND " + "a LIKE ?";
    /**
     * Pages through unflagged rows in ascending c. Binds aa, then offset and count.
     */
    final static String selectTr5Ordered = selectAll + " FROM TR5 WHERE " + keyEquals
            + " AND " + flagZero + " ORDER BY c ASC " + limitClause;
    /**
     * Binds aa, then g, and returns the b ids of the matching rows.
     */
    final static String selectTr5G = " SELECT b FROM TR5 WHERE " + keyEquals + " AND g=?";
    /**
     * Binds aa, a span limit, a reference value, and a second limit. A row with d set matches when
     * d-c reaches the first limit; a row with d=0 is measured from c to the reference value. With
     * limits 1000 and 1000 and reference 5000, a row c=100, d=1500 matches (1400), while c=4500,
     * d=0 does not (500).
     */
    final static String selectTr5Expired = " SELECT a FROM TR5 WHERE " + keyEquals +
            " AND ((d-c>= cast(? as integer) ) OR (d=0 AND " +
            " cast(? as integer) -c>= cast(? as integer) ))";
    /**
     * Nulls are left out, so an aa whose rows all have a null g yields an empty result.
     */
    final static String selectDistinctTr5G = " SELECT  DISTINCT " + "g" + " FROM TR5 WHERE " +
            keyEquals + " AND " + "g" + " IS NOT NULL ";
    final static String selectTr5Span = " SELECT ifnull(max(d) - min(c),0) FROM" +
            " ( SELECT ifnull(min(c),0)  as c,d FROM TR5 WHERE " + keyEquals + " AND a LIKE ?" +
            " UNION  SELECT ifnull(max(c),0)  as c, case when d<>0 then d when d=0 then ? end as d FROM TR5 WHERE " + keyEquals + " AND a LIKE ?" +
            ')';
    /**
     * TR5 rows are keyed by b, not bb, so these statements bind the integer id b.
     */
    final static String deleteTr5ByB = "DELETE FROM " + "TR5" + " WHERE " + "b" + "=?";
    final static String updateTr5Flag = "UPDATE TR5" + setFlagOn + " WHERE " + "b" + "=?";
    /**
     * The null for b lets AUTOINCREMENT assign it, and ff is fixed at 0. Nine values are bound: a,
     * aa, c, d, e, f, g, h, i.
     */
    final static String insertTr5 = "INSERT INTO " + "TR5" + '(' +
            "b" + ',' +
            "a" + ',' +
            "aa" + ',' +
            "c" + ',' +
            "d" + ',' +
            "e" + ',' +
            "f" + ',' +
            "g" + ',' +
            "ff" + ',' +
            "h" + ',' +
            "i" + ')' + " VALUES " + '(' + "null,?,?,?,?,?,?,?,0,?,?" + ')';
    /**
     * Binds the new d, then i, then aa. The d=0 guard means a row whose d is already set is never
     * overwritten, and a repeat call changes nothing.
     */
    final static String updateTr5D = "UPDATE TR5 SET " + "d" + "=? WHERE " + "i" + "=? AND " + keyEquals + " AND " + "d" + "=0";
    /**
     * The defaults apply only when a column is omitted. insertTr5 binds c and d explicitly, so a
     * bound null is stored as null and will not satisfy d=0 tests.
     */
    final static String createTableTr5 = "CREATE TABLE IF NOT EXISTS " + "TR5" + '(' +
            "b" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "a" + " TEXT," +
            "aa" + " TEXT," +
            "c" + " INTEGER DEFAULT 0," +
            "d" + " INTEGER DEFAULT 0," +
            "e" + " INTEGER ," +
            "f" + " INTEGER ," +
            "g" + " TEXT," +
            "ff" + " INTEGER ," +
            "h" + " INTEGER ," +
            "i" + " TEXT" + ')';
    final static String createIndexTr5 = "CREATE INDEX IF NOT EXISTS " + "TR5" + "IS" + " ON " + "TR5" + '(' + "aa" + ')';
    final static String selectTr2Page = selectAll + " FROM TR2 WHERE " + keyEquals + " AND " + flagZero + limitClause;
    final static String insertTr2 = "INSERT INTO " + "TR2" + '(' +
            "aa" + ',' +
            "bb" + ',' +
            "dd" + ',' +
            "cc" + ',' +
            "ee" + ',' +
            "ff" + ')' + " VALUES " + '(' + "?,?,?,?,?,0" + ')';
    final static String deleteTr2 = "DELETE FROM TR2" + bbEquals;
    /**
     * Same shape as TR7, with a caller-supplied TEXT primary key bb.
     */
    final static String createTableTr2 = "CREATE TABLE IF NOT EXISTS " + "TR2" +
            '(' + "bb" + " TEXT PRIMARY KEY," +
            "aa" + " TEXT," +
            "ee" + " TEXT," +
            "dd" + " INTEGER ," +
            "cc" + " INTEGER ," +
            "ff" + " INTEGER " + ')';
    final static String createIndexTr2 = "CREATE INDEX IF NOT EXISTS " + "TR2" + "IS" + " ON " + "TR2" + '(' + "aa" + ')';
    /**
     * a is INTEGER PRIMARY KEY, so it is the rowid, and inserting an a that already exists fails.
     */
    final static String createTableTr3 = "CREATE TABLE IF NOT EXISTS " + "TR3" + " (" +
            "a" + " INTEGER PRIMARY KEY," +
            "b" + " INTEGER ," +
            "c" + " INTEGER ," +
            "e" + " INTEGER ," +
            "aa" + " TEXT," +
            "d" + " INTEGER ," +
            "f" + " TEXT," +
            "g" + " INTEGER ," +
            "h" + " INTEGER ," +
            "bb" + " TEXT," +
            "i" + " INTEGER ," +
            "j" + " TEXT," +
            "k" + " INTEGER ," +
            "l" + " INTEGER ," +
            "m" + " TEXT" + ')';
    final static String selectTr3All = selectAll + " FROM TR3";
    /**
     * The cast lets an id bound as text still match the integer key a.
     */
    final static String whereAEquals = " WHERE " + "a" + '=' + " cast(? as integer) ";
    final static String selectTr3ByA = selectTr3All + whereAEquals;
    /**
     * Fourteen values are bound in the listed order. Column b is not listed, so it stays null.
     */
    final static String insertTr3 = "INSERT INTO " + "TR3" + '(' +
            "a" + ',' +
            "c" + ',' +
            "e" + ',' +
            "aa" + ',' +
            "d" + ',' +
            "f" + ',' +
            "g" + ',' +
            "h" + ',' +
            "bb" + ',' +
            "i" + ',' +
            "j" + ',' +
            "k" + ',' +
            "l" + ',' +
            "m" + ')' + " VALUES " + '(' + "?,?,?,?,?,?,?,?,?,?,?,?,?,?" + ')';
    /**
     * Binds the thirteen SET values in order, then the a that picks the row last.
     */
    final static String updateTr3All = "UPDATE TR3 SET c=?,e=?,aa=?,d=?,f=?,g=?,h=?,bb=?,i=?,j=?,k=?,l=?,m=?" + whereAEquals;
    /**
     * Binds d, g, k, then a.
     */
    final static String updateTr3Partial = "UPDATE TR3 SET d=?,g=?,k=?" + whereAEquals;
    final static String selectTr3ByKey = selectTr3All + " WHERE " + keyEquals;
    /**
     * Only creation is defined for TR9. It has no primary key, so identical rows can coexist.
     */
    final static String createTableTr9 = "CREATE TABLE IF NOT EXISTS " + "TR9" + '(' +
            "a" + " INTEGER ," +
            "c" + " INTEGER DEFAULT 0," +
            "d" + " INTEGER ," +
            "b" + " TEXT," +
            "e" + " INTEGER DEFAULT 0," +
            "f" + " INTEGER DEFAULT 0," +
            "g" + " TEXT," +
            "h" + " INTEGER DEFAULT 0," +
            "i" + " INTEGER DEFAULT 0" + ')';
    final static String selectTr10Page = selectAll + " FROM TR10 WHERE " + keyEquals + " AND " + flagZero + limitClause;
    /**
     * Binds aa, c, b, cc, ee, bb, with ff fixed at 0.
     */
    final static String insertTr10 = "INSERT INTO " + "TR10" + '(' +
            "aa" + ',' +
            "c" + ',' +
            "b" + ',' +
            "cc" + ',' +
            "ee" + ',' +
            "bb" + ',' +
            "ff" + ')' + " VALUES " + '(' + "?,?,?,?,?,?,0" + ')';
    final static String deleteTr10 = "DELETE FROM TR10" + bbEquals;
    /**
     * bb is not a key here, so duplicates are allowed and deleteTr10 removes every row that shares
     * a bb.
     */
    final static String createTableTr10 = "CREATE TABLE IF NOT EXISTS " + "TR10" +
            '(' + "c" + " INTEGER ," +
            "cc" + " INTEGER ," +
            "b" + " TEXT," +
            "ee" + " TEXT," +
            "bb" + " TEXT," +
            "aa" + " TEXT," +
            "ff" + " INTEGER " + ')';
    final static String createIndexTr10 = "CREATE INDEX IF NOT EXISTS " + "TR10" + "IS" + " ON " + "TR10" + '(' + "aa" + ')';
    final static String createTableTr11 = "CREATE TABLE IF NOT EXISTS " + "TR11" + '(' +
            "cc" + " INTEGER ," +
            "bb" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "ee" + " TEXT," +
            "aa" + " TEXT" + ')';
    /**
     * Passing null for the AUTOINCREMENT key bb makes SQLite assign it. Binds aa, cc, ee.
     */
    final static String insertTr11 = "INSERT INTO " + "TR11" + '(' +
            "aa" + ',' +
            "cc" + ',' +
            "ee" + ',' +
            "bb" + ')' + " VALUES " + '(' + "?,?,?,null" + ')';
    /**
     * Deletes by group key aa rather than by row id, clearing all of that group's rows.
     */
    final static String deleteTr11 = "DELETE FROM TR11 WHERE " + keyEquals;
    /**
     * BETWEEN includes both bounds, so binding 5 and 9 returns cc values 5 through 9 in ascending
     * order. Binds aa, the low bound, then the high bound.
     */
    final static String selectTr11Range = " SELECT cc FROM TR11 WHERE " + keyEquals + " AND cc BETWEEN " +
            " cast(? as integer) " + " AND " + " cast(? as integer) " + " ORDER BY cc ASC ";
    final static String createIndexTr11 = "CREATE INDEX IF NOT EXISTS " + "TR11" + "IS" + " ON "
            + "TR11" + '(' + "aa" + ')';
    /**
     * Binds c first, then aa.
     */
    final static String updateTr1C = "UPDATE TR1 SET c=? WHERE " + keyEquals;
    /**
     * aa is the primary key, so TR1 holds at most one row per aa.
     */
    final static String createTableTr1 = "CREATE TABLE IF NOT EXISTS " + "TR1" +
            '(' + "aa" + " TEXT PRIMARY KEY," +
            "a" + " INTEGER ," +
            "b" + " INTEGER ," +
            "c" + " INTEGER ," +
            "d" + " TEXT" + " DEFAULT \"" + "1.0.14" + "\"," +
            "e" + " INTEGER " + ')';
    final static String deleteTr1 = "DELETE FROM " + "TR1" + " WHERE " + keyEquals;
    /**
     * Shared by TR12's select and delete. The cast makes c compare as an integer.
     */
    private static final String cEqualsParam = " WHERE " + "c" + '=' + " cast(? as integer) ";
    final static String selectTr12 = selectAll + " FROM TR12" + cEqualsParam;
    final static String deleteTr12 = "DELETE FROM TR12" + cEqualsParam;
    final static String insertTr12 = "INSERT INTO " + "TR12" + '(' +
            "a" + ',' +
            "b" + ',' +
            "c" + ',' +
            "d" + ')' + " VALUES " + '(' + "?,?,?,?" + ')';
    /**
     * d has no declared type, so SQLite stores each value in whatever storage class it was bound
     * with.
     */
    final static String createTableTr12 = "CREATE TABLE IF NOT EXISTS " + "TR12" +
            '(' + "b" + " TEXT," +
            "a" + " INTEGER ," +
            "c" + " INTEGER ," +
            "d" + ')';
    final static String selectTr13Page = selectAll + " FROM TR13 WHERE " + keyEquals + " AND " + flagZero + limitClause;
    /**
     * Binds seven values: aa, bb, dd, cc, a, b, ee.
     */
    final static String insertTr13 = "INSERT INTO " + "TR13" + '(' +
            "aa" + ',' +
            "bb" + ',' +
            "dd" + ',' +
            "cc" + ',' +
            "a" + ',' +
            "b" + ',' +
            "ee" + ',' +
            "ff" + ')' + " VALUES " + '(' + "?,?,?,?,?,?,?,0" + ')';
    final static String deleteTr13 = "DELETE FROM TR13" + bbEquals;
    final static String createTableTr13 = "CREATE TABLE IF NOT EXISTS " + "TR13" +
            '(' + "bb" + " TEXT PRIMARY KEY," +
            "aa" + " TEXT," +
            "ee" + " TEXT," +
            "dd" + " INTEGER ," +
            "a" + " INTEGER ," +
            "b" + " INTEGER ," +
            "cc" + " INTEGER ," +
            "ff" + " INTEGER " + ')';
    final static String createIndexTr13 = "CREATE INDEX IF NOT EXISTS " + "TR13" + "IS" + " ON " + "TR13" + '(' + "aa" + ')';
    /**
     * The subquery reads TR13 as it is when this runs, so it must run while the group's TR13 rows
     * still exist, or their TR14 rows stay behind.
     */
    final static String deleteTr14ByTr13 = "DELETE FROM TR14 WHERE bb IN " +
            "( SELECT bb FROM TR13 WHERE " + keyEquals + ')';
    final static String insertTr14 = "INSERT INTO " + "TR14" + '(' +
            "a" + ',' +
            "b" + ',' +
            "c" + ',' +
            "d" + ',' +
            "e" + ',' +
            "f" + ',' +
            "bb" + ')' + " VALUES " + '(' + "?,?,?,?,?,?,?" + ')';
    /**
     * TR14 has no key of its own and is reached through bb, indexed below as TR14IE.
     */
    final static String deleteTr14 = "DELETE FROM TR14" + bbEquals;
    final static String createTableTr14 = "CREATE TABLE IF NOT EXISTS " + "TR14" +
            '(' + "bb" + " TEXT," +
            "a" + " INTEGER ," +
            "b" + " REAL ," +
            "c" + " REAL ," +
            "e" + " REAL ," +
            "f" + " INTEGER ," +
            "d" + " REAL " +
            ')';
    final static String createIndexTr14 = "CREATE INDEX IF NOT EXISTS " + "TR14" + "IE" + " ON " + "TR14" + '(' + "bb" + ')';
    final static String selectTr14 = selectAll + " FROM TR14" + bbEquals;
    final static String createIndexTr4 = "CREATE INDEX IF NOT EXISTS " + "TR4" + "IE" + " ON " + "TR4" + '(' + "bb" + ')';
    /**
     * Binds aa twice, once for each arm. UNION merges the bb ids from TR2 and TR13, so TR4 rows
     * linked to either table's group are removed.
     */
    final static String deleteTr4ByTr2Tr13 = "DELETE FROM TR4 WHERE bb IN " +
            "( SELECT bb FROM TR2 WHERE " + keyEquals + " UNION " +
            " SELECT bb FROM TR13 WHERE " + keyEquals + ')';
    /**
     * The null for h lets AUTOINCREMENT assign it. Binds a through g, then bb.
     */
    final static String insertTr4 = "INSERT INTO " + "TR4" + '(' +
            "h" + ',' +
            "a" + ',' +
            "b" + ',' +
            "c" + ',' +
            "d" + ',' +
            "e" + ',' +
            "f" + ',' +
            "g" + ',' +
            "bb" + ')' + " VALUES " + '(' + "null,?,?,?,?,?,?,?,?" + ')';
    final static String deleteTr4 = "DELETE FROM TR4" + bbEquals;
    final static String createTableTr4 = "CREATE TABLE IF NOT EXISTS " + "TR4" + " (" +
            "h" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
            "bb" + " TEXT," +
            "a" + " TEXT," +
            "b" + " TEXT," +
            "c" + " INTEGER ," +
            "d" + " INTEGER ," +
            "f" + " INTEGER ," +
            "e" + " INTEGER ," +
            "g" + " INTEGER " +
            ')';
    /**
     * A WHERE-clause body selecting a group's unflagged rows. It binds only aa, because ff=0 is
     * literal.
     */
    final static String keyAndFlag = keyEquals + " AND " + flagZero;
    final static String selectTr15Page = selectAll + " FROM TR15 WHERE " + keyEquals + " AND " + flagZero + limitClause;
    final static String insertTr15 = "INSERT INTO " + "TR15" + '(' +
            "a" + ',' +
            "b" + ',' +
            "c" + ',' +
            "d" + ',' +
            "dd" + ',' +
            "aa" + ',' +
            "cc" + ',' +
            "bb" + ',' +
            "ff" + ')' + " VALUES " + '(' + "?,?,?,?,?,?,?,?,0" + ')';
    /**
     * TR15 has no primary key, so repeated bb values are kept and deleteTr15 removes all of them.
     */
    final static String createTableTr15 = "CREATE TABLE IF NOT EXISTS " + "TR15" + '(' +
            "a" + " TEXT," +
            "b" + " TEXT," +
            "c" + " TEXT," +
            "d" + " TEXT," +
            "dd" + " INTEGER ," +
            "cc" + " INTEGER ," +
            "bb" + " TEXT," +
            "aa" + " TEXT," +
            "ff" + " INTEGER " + ')';
    final static String createIndexTr15 = "CREATE INDEX IF NOT EXISTS " + "TR15" + "IS" + " ON " +
            "TR15" + '(' + "aa" + ')';
    final static String deleteTr15 = "DELETE FROM TR15" + bbEquals;
}
