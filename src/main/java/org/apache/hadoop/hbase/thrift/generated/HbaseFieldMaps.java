/*
 * Builds, once at class initialization, a set of int arrays that turn each constant of a generated
 * field enum into a small case number that a switch can select on. Every array is sized by its
 * enum's values() and indexed by ordinal(). Each constant that resolves receives the literal
 * number written beside it, 1, 2, 3 and so on in the order its try block appears. One static block
 * fills every table, and the first read of any one field runs that whole block, which also
 * initializes each enum the block touches.
 */
package org.apache.hadoop.hbase.thrift.generated;

/**
 * Lookup tables from the ordinals of the field enums of the Hbase service
 * argument and result structs to case numbers, used when switching on a field.
 * A field missing at runtime is skipped and keeps the case number 0.
 */
class HbaseFieldMaps {

  /**
   * Each table pairs with the enum whose struct name it repeats: the slot at a constant's ordinal
   * holds that constant's case number. These are blank finals, so Java requires the static block
   * to assign every one exactly once; dropping or duplicating an assignment there fails
   * compilation.
   */
  static final int[] ENABLE_TABLE_ARGS_FIELDS;
  static final int[] ENABLE_TABLE_RESULT_FIELDS;
  static final int[] DISABLE_TABLE_ARGS_FIELDS;
  static final int[] DISABLE_TABLE_RESULT_FIELDS;
  static final int[] IS_TABLE_ENABLED_ARGS_FIELDS;
  static final int[] IS_TABLE_ENABLED_RESULT_FIELDS;
  /**
   * Every operation has its own args and result tables, and the _TS variants are separate tables
   * whose sizes and numbering are set independently of their base tables.
   */
  static final int[] COMPACT_ARGS_FIELDS;
  static final int[] COMPACT_RESULT_FIELDS;
  static final int[] MAJOR_COMPACT_ARGS_FIELDS;
  static final int[] MAJOR_COMPACT_RESULT_FIELDS;
  /**
   * No entry of this table is ever set below, so every slot it has stays at the default 0 and a
   * lookup through it always lands on the unmapped case.
   */
  static final int[] GET_TABLE_NAMES_ARGS_FIELDS;
  static final int[] GET_TABLE_NAMES_RESULT_FIELDS;
  static final int[] GET_COLUMN_DESCRIPTORS_ARGS_FIELDS;
  static final int[] GET_COLUMN_DESCRIPTORS_RESULT_FIELDS;
  static final int[] GET_TABLE_REGIONS_ARGS_FIELDS;
  static final int[] GET_TABLE_REGIONS_RESULT_FIELDS;
  static final int[] CREATE_TABLE_ARGS_FIELDS;
  static final int[] CREATE_TABLE_RESULT_FIELDS;
  static final int[] DELETE_TABLE_ARGS_FIELDS;
  static final int[] DELETE_TABLE_RESULT_FIELDS;
  /**
   * An args table and a result table are unrelated even for the same operation: a case number in
   * one says nothing about the same number in the other.
   */
  static final int[] GET_ARGS_FIELDS;
  static final int[] GET_RESULT_FIELDS;
  static final int[] GET_VER_ARGS_FIELDS;
  static final int[] GET_VER_RESULT_FIELDS;
  static final int[] GET_VER_TS_ARGS_FIELDS;
  static final int[] GET_VER_TS_RESULT_FIELDS;
  static final int[] GET_ROW_ARGS_FIELDS;
  static final int[] GET_ROW_RESULT_FIELDS;
  static final int[] GET_ROW_WITH_COLUMNS_ARGS_FIELDS;
  static final int[] GET_ROW_WITH_COLUMNS_RESULT_FIELDS;
  static final int[] GET_ROW_TS_ARGS_FIELDS;
  static final int[] GET_ROW_TS_RESULT_FIELDS;
  static final int[] GET_ROW_WITH_COLUMNS_TS_ARGS_FIELDS;
  static final int[] GET_ROW_WITH_COLUMNS_TS_RESULT_FIELDS;
  static final int[] MUTATE_ROW_ARGS_FIELDS;
  static final int[] MUTATE_ROW_RESULT_FIELDS;
  static final int[] MUTATE_ROW_TS_ARGS_FIELDS;
  static final int[] MUTATE_ROW_TS_RESULT_FIELDS;
  static final int[] MUTATE_ROWS_ARGS_FIELDS;
  static final int[] MUTATE_ROWS_RESULT_FIELDS;
  static final int[] MUTATE_ROWS_TS_ARGS_FIELDS;
  static final int[] MUTATE_ROWS_TS_RESULT_FIELDS;
  static final int[] ATOMIC_INCREMENT_ARGS_FIELDS;
  static final int[] ATOMIC_INCREMENT_RESULT_FIELDS;
  static final int[] DELETE_ALL_ARGS_FIELDS;
  static final int[] DELETE_ALL_RESULT_FIELDS;
  static final int[] DELETE_ALL_TS_ARGS_FIELDS;
  static final int[] DELETE_ALL_TS_RESULT_FIELDS;
  static final int[] DELETE_ALL_ROW_ARGS_FIELDS;
  static final int[] DELETE_ALL_ROW_RESULT_FIELDS;
  static final int[] DELETE_ALL_ROW_TS_ARGS_FIELDS;
  static final int[] DELETE_ALL_ROW_TS_RESULT_FIELDS;
  /**
   * The scanner-open tables differ only in which row-bound and TIMESTAMP entries they list, and
   * each numbers its constants from 1 in its own order.
   */
  static final int[] SCANNER_OPEN_ARGS_FIELDS;
  static final int[] SCANNER_OPEN_RESULT_FIELDS;
  static final int[] SCANNER_OPEN_WITH_STOP_ARGS_FIELDS;
  static final int[] SCANNER_OPEN_WITH_STOP_RESULT_FIELDS;
  static final int[] SCANNER_OPEN_WITH_PREFIX_ARGS_FIELDS;
  static final int[] SCANNER_OPEN_WITH_PREFIX_RESULT_FIELDS;
  static final int[] SCANNER_OPEN_TS_ARGS_FIELDS;
  static final int[] SCANNER_OPEN_TS_RESULT_FIELDS;
  static final int[] SCANNER_OPEN_WITH_STOP_TS_ARGS_FIELDS;
  static final int[] SCANNER_OPEN_WITH_STOP_TS_RESULT_FIELDS;
  static final int[] SCANNER_GET_ARGS_FIELDS;
  static final int[] SCANNER_GET_RESULT_FIELDS;
  static final int[] SCANNER_GET_LIST_ARGS_FIELDS;
  static final int[] SCANNER_GET_LIST_RESULT_FIELDS;
  /**
   * The static block fills tables from this bottom pair upward and ends with the two enable-table
   * tables; only each table's creation coming before its own writes matters.
   */
  static final int[] SCANNER_CLOSE_ARGS_FIELDS;
  /**
   * The only table created in its declaration rather than in the static block. Java runs static
   * initializers in textual order, so this array exists when the block writes into it, and it must
   * stay declared above the block, since using it by simple name before its declaration is an
   * illegal forward reference.
   */
  static final int[] SCANNER_CLOSE_RESULT_FIELDS = new int[Hbase.scannerClose_result._Fields.values().length];

  static {
    // Naming an enum constant that the loaded enum class does not declare throws NoSuchFieldError.
    // Catching it per entry confines the effect to that one slot; without the catch the error
    // would abort class initialization, and every later use of this class would fail with
    // NoClassDefFoundError.
    try {
      // Assuming, for illustration, IO has ordinal 0 and IA ordinal 1 in this enum, the array ends
      // as {1, 2}, and a switch reading the slot for IA takes case 2.
      SCANNER_CLOSE_RESULT_FIELDS[Hbase.scannerClose_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // Numbering starts at 1 so that 0, the value Java puts in every new int array, is left to mean
    // a constant with no mapping.
    try {
      SCANNER_CLOSE_RESULT_FIELDS[Hbase.scannerClose_result._Fields.IA.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // Sizing from values().length at runtime keeps the array matched to the enum actually loaded:
    // ordinal() is always below that length, so no write here goes out of bounds, and a constant
    // the enum declares without an entry here still has a slot, holding 0.
    SCANNER_CLOSE_ARGS_FIELDS = new int[Hbase.scannerClose_args._Fields.values().length];
    try {
      SCANNER_CLOSE_ARGS_FIELDS[Hbase.scannerClose_args._Fields.ID.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // SUCCESS, IO and IA get 1, 2 and 3 whatever ordinals the enum gives them. If IO were absent
    // at runtime, SUCCESS would still get 1 and IA 3, because each number is written literally
    // rather than counted.
    SCANNER_GET_LIST_RESULT_FIELDS = new int[Hbase.scannerGetList_result._Fields.values().length];
    try {
      SCANNER_GET_LIST_RESULT_FIELDS[Hbase.scannerGetList_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_GET_LIST_RESULT_FIELDS[Hbase.scannerGetList_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_GET_LIST_RESULT_FIELDS[Hbase.scannerGetList_result._Fields.IA.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    // The try blocks are independent, so a constant ID that fails to resolve does not stop NB_ROWS
    // from receiving 2.
    SCANNER_GET_LIST_ARGS_FIELDS = new int[Hbase.scannerGetList_args._Fields.values().length];
    try {
      SCANNER_GET_LIST_ARGS_FIELDS[Hbase.scannerGetList_args._Fields.ID.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_GET_LIST_ARGS_FIELDS[Hbase.scannerGetList_args._Fields.NB_ROWS.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // Java's definite-assignment check rejects any write into a blank final table before the
    // statement that creates it, so moving a creation below its entries does not compile.
    SCANNER_GET_RESULT_FIELDS = new int[Hbase.scannerGet_result._Fields.values().length];
    try {
      SCANNER_GET_RESULT_FIELDS[Hbase.scannerGet_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_GET_RESULT_FIELDS[Hbase.scannerGet_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_GET_RESULT_FIELDS[Hbase.scannerGet_result._Fields.IA.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    SCANNER_GET_ARGS_FIELDS = new int[Hbase.scannerGet_args._Fields.values().length];
    try {
      SCANNER_GET_ARGS_FIELDS[Hbase.scannerGet_args._Fields.ID.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // Argument tables here reach five entries; TABLE_NAME through TIMESTAMP map to 1 through 5 in
    // the order written. A slot whose constant failed to resolve keeps 0, so a switch over this
    // table has to treat 0 as no known field.
    SCANNER_OPEN_WITH_STOP_TS_RESULT_FIELDS = new int[Hbase.scannerOpenWithStopTs_result._Fields.values().length];
    try {
      SCANNER_OPEN_WITH_STOP_TS_RESULT_FIELDS[Hbase.scannerOpenWithStopTs_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_TS_RESULT_FIELDS[Hbase.scannerOpenWithStopTs_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // Built right after its result table, as throughout the block; that order has no effect
    // because no table reads another.
    SCANNER_OPEN_WITH_STOP_TS_ARGS_FIELDS = new int[Hbase.scannerOpenWithStopTs_args._Fields.values().length];
    try {
      SCANNER_OPEN_WITH_STOP_TS_ARGS_FIELDS[Hbase.scannerOpenWithStopTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_TS_ARGS_FIELDS[Hbase.scannerOpenWithStopTs_args._Fields.START_ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_TS_ARGS_FIELDS[Hbase.scannerOpenWithStopTs_args._Fields.STOP_ROW.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_TS_ARGS_FIELDS[Hbase.scannerOpenWithStopTs_args._Fields.COLUMNS.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_TS_ARGS_FIELDS[Hbase.scannerOpenWithStopTs_args._Fields.TIMESTAMP.ordinal()] = 5;
    } catch (NoSuchFieldError ex) {}
    // Result tables that map SUCCESS give it 1 and push IO to 2, as here; result tables without
    // SUCCESS, such as the deleteAllRowTs one, give IO 1. Case numbers are only meaningful against
    // their own table.
    SCANNER_OPEN_TS_RESULT_FIELDS = new int[Hbase.scannerOpenTs_result._Fields.values().length];
    try {
      SCANNER_OPEN_TS_RESULT_FIELDS[Hbase.scannerOpenTs_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_TS_RESULT_FIELDS[Hbase.scannerOpenTs_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    SCANNER_OPEN_TS_ARGS_FIELDS = new int[Hbase.scannerOpenTs_args._Fields.values().length];
    try {
      SCANNER_OPEN_TS_ARGS_FIELDS[Hbase.scannerOpenTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_TS_ARGS_FIELDS[Hbase.scannerOpenTs_args._Fields.START_ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_TS_ARGS_FIELDS[Hbase.scannerOpenTs_args._Fields.COLUMNS.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_TS_ARGS_FIELDS[Hbase.scannerOpenTs_args._Fields.TIMESTAMP.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    SCANNER_OPEN_WITH_PREFIX_RESULT_FIELDS = new int[Hbase.scannerOpenWithPrefix_result._Fields.values().length];
    try {
      SCANNER_OPEN_WITH_PREFIX_RESULT_FIELDS[Hbase.scannerOpenWithPrefix_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_PREFIX_RESULT_FIELDS[Hbase.scannerOpenWithPrefix_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // START_AND_PREFIX takes position 2, the number START_ROW takes in the other scanner-open
    // argument tables.
    SCANNER_OPEN_WITH_PREFIX_ARGS_FIELDS = new int[Hbase.scannerOpenWithPrefix_args._Fields.values().length];
    try {
      SCANNER_OPEN_WITH_PREFIX_ARGS_FIELDS[Hbase.scannerOpenWithPrefix_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_PREFIX_ARGS_FIELDS[Hbase.scannerOpenWithPrefix_args._Fields.START_AND_PREFIX.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_PREFIX_ARGS_FIELDS[Hbase.scannerOpenWithPrefix_args._Fields.COLUMNS.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    SCANNER_OPEN_WITH_STOP_RESULT_FIELDS = new int[Hbase.scannerOpenWithStop_result._Fields.values().length];
    try {
      SCANNER_OPEN_WITH_STOP_RESULT_FIELDS[Hbase.scannerOpenWithStop_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_RESULT_FIELDS[Hbase.scannerOpenWithStop_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    SCANNER_OPEN_WITH_STOP_ARGS_FIELDS = new int[Hbase.scannerOpenWithStop_args._Fields.values().length];
    try {
      SCANNER_OPEN_WITH_STOP_ARGS_FIELDS[Hbase.scannerOpenWithStop_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_ARGS_FIELDS[Hbase.scannerOpenWithStop_args._Fields.START_ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_ARGS_FIELDS[Hbase.scannerOpenWithStop_args._Fields.STOP_ROW.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_WITH_STOP_ARGS_FIELDS[Hbase.scannerOpenWithStop_args._Fields.COLUMNS.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    // The shortest scanner-open argument table: TABLE_NAME, START_ROW and COLUMNS map to 1, 2 and
    // 3, with no STOP_ROW or TIMESTAMP entry.
    SCANNER_OPEN_RESULT_FIELDS = new int[Hbase.scannerOpen_result._Fields.values().length];
    try {
      SCANNER_OPEN_RESULT_FIELDS[Hbase.scannerOpen_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_RESULT_FIELDS[Hbase.scannerOpen_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    SCANNER_OPEN_ARGS_FIELDS = new int[Hbase.scannerOpen_args._Fields.values().length];
    try {
      SCANNER_OPEN_ARGS_FIELDS[Hbase.scannerOpen_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_ARGS_FIELDS[Hbase.scannerOpen_args._Fields.START_ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      SCANNER_OPEN_ARGS_FIELDS[Hbase.scannerOpen_args._Fields.COLUMNS.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    // A single-entry table: IO maps to 1, and any other constant its enum may declare stays at 0.
    DELETE_ALL_ROW_TS_RESULT_FIELDS = new int[Hbase.deleteAllRowTs_result._Fields.values().length];
    try {
      DELETE_ALL_ROW_TS_RESULT_FIELDS[Hbase.deleteAllRowTs_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    DELETE_ALL_ROW_TS_ARGS_FIELDS = new int[Hbase.deleteAllRowTs_args._Fields.values().length];
    try {
      DELETE_ALL_ROW_TS_ARGS_FIELDS[Hbase.deleteAllRowTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_ROW_TS_ARGS_FIELDS[Hbase.deleteAllRowTs_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_ROW_TS_ARGS_FIELDS[Hbase.deleteAllRowTs_args._Fields.TIMESTAMP.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    DELETE_ALL_ROW_RESULT_FIELDS = new int[Hbase.deleteAllRow_result._Fields.values().length];
    try {
      DELETE_ALL_ROW_RESULT_FIELDS[Hbase.deleteAllRow_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // The deleteAllRowTs args table without TIMESTAMP: TABLE_NAME is 1 and ROW is 2.
    DELETE_ALL_ROW_ARGS_FIELDS = new int[Hbase.deleteAllRow_args._Fields.values().length];
    try {
      DELETE_ALL_ROW_ARGS_FIELDS[Hbase.deleteAllRow_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_ROW_ARGS_FIELDS[Hbase.deleteAllRow_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // Constant names repeat across tables, but each lookup goes through its own struct's enum and
    // table, so TIMESTAMP is 4 in deleteAllTs args and 3 in deleteAllRowTs args without any clash.
    DELETE_ALL_TS_RESULT_FIELDS = new int[Hbase.deleteAllTs_result._Fields.values().length];
    try {
      DELETE_ALL_TS_RESULT_FIELDS[Hbase.deleteAllTs_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    DELETE_ALL_TS_ARGS_FIELDS = new int[Hbase.deleteAllTs_args._Fields.values().length];
    try {
      DELETE_ALL_TS_ARGS_FIELDS[Hbase.deleteAllTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_TS_ARGS_FIELDS[Hbase.deleteAllTs_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_TS_ARGS_FIELDS[Hbase.deleteAllTs_args._Fields.COLUMN.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_TS_ARGS_FIELDS[Hbase.deleteAllTs_args._Fields.TIMESTAMP.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    DELETE_ALL_RESULT_FIELDS = new int[Hbase.deleteAll_result._Fields.values().length];
    try {
      DELETE_ALL_RESULT_FIELDS[Hbase.deleteAll_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // deleteAll args stop at COLUMN as 3; the deleteAllTs table above adds TIMESTAMP as 4.
    DELETE_ALL_ARGS_FIELDS = new int[Hbase.deleteAll_args._Fields.values().length];
    try {
      DELETE_ALL_ARGS_FIELDS[Hbase.deleteAll_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_ARGS_FIELDS[Hbase.deleteAll_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      DELETE_ALL_ARGS_FIELDS[Hbase.deleteAll_args._Fields.COLUMN.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    // Like the scanner-get results, this table numbers SUCCESS, IO and IA as 1, 2 and 3.
    ATOMIC_INCREMENT_RESULT_FIELDS = new int[Hbase.atomicIncrement_result._Fields.values().length];
    try {
      ATOMIC_INCREMENT_RESULT_FIELDS[Hbase.atomicIncrement_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      ATOMIC_INCREMENT_RESULT_FIELDS[Hbase.atomicIncrement_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      ATOMIC_INCREMENT_RESULT_FIELDS[Hbase.atomicIncrement_result._Fields.IA.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    // VALUE is the fourth entry written, so its slot receives 4.
    ATOMIC_INCREMENT_ARGS_FIELDS = new int[Hbase.atomicIncrement_args._Fields.values().length];
    try {
      ATOMIC_INCREMENT_ARGS_FIELDS[Hbase.atomicIncrement_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      ATOMIC_INCREMENT_ARGS_FIELDS[Hbase.atomicIncrement_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      ATOMIC_INCREMENT_ARGS_FIELDS[Hbase.atomicIncrement_args._Fields.COLUMN.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      ATOMIC_INCREMENT_ARGS_FIELDS[Hbase.atomicIncrement_args._Fields.VALUE.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    // With no SUCCESS entry, IO and IA become 1 and 2, one lower than in the three-entry result
    // tables.
    MUTATE_ROWS_TS_RESULT_FIELDS = new int[Hbase.mutateRowsTs_result._Fields.values().length];
    try {
      MUTATE_ROWS_TS_RESULT_FIELDS[Hbase.mutateRowsTs_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROWS_TS_RESULT_FIELDS[Hbase.mutateRowsTs_result._Fields.IA.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    MUTATE_ROWS_TS_ARGS_FIELDS = new int[Hbase.mutateRowsTs_args._Fields.values().length];
    try {
      MUTATE_ROWS_TS_ARGS_FIELDS[Hbase.mutateRowsTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROWS_TS_ARGS_FIELDS[Hbase.mutateRowsTs_args._Fields.ROW_BATCHES.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROWS_TS_ARGS_FIELDS[Hbase.mutateRowsTs_args._Fields.TIMESTAMP.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    MUTATE_ROWS_RESULT_FIELDS = new int[Hbase.mutateRows_result._Fields.values().length];
    try {
      MUTATE_ROWS_RESULT_FIELDS[Hbase.mutateRows_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROWS_RESULT_FIELDS[Hbase.mutateRows_result._Fields.IA.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // ROW_BATCHES takes 2 in both the mutateRows and mutateRowsTs args tables; only the Ts table
    // goes on to TIMESTAMP as 3.
    MUTATE_ROWS_ARGS_FIELDS = new int[Hbase.mutateRows_args._Fields.values().length];
    try {
      MUTATE_ROWS_ARGS_FIELDS[Hbase.mutateRows_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROWS_ARGS_FIELDS[Hbase.mutateRows_args._Fields.ROW_BATCHES.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    MUTATE_ROW_TS_RESULT_FIELDS = new int[Hbase.mutateRowTs_result._Fields.values().length];
    try {
      MUTATE_ROW_TS_RESULT_FIELDS[Hbase.mutateRowTs_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROW_TS_RESULT_FIELDS[Hbase.mutateRowTs_result._Fields.IA.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    MUTATE_ROW_TS_ARGS_FIELDS = new int[Hbase.mutateRowTs_args._Fields.values().length];
    try {
      MUTATE_ROW_TS_ARGS_FIELDS[Hbase.mutateRowTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROW_TS_ARGS_FIELDS[Hbase.mutateRowTs_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROW_TS_ARGS_FIELDS[Hbase.mutateRowTs_args._Fields.MUTATIONS.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROW_TS_ARGS_FIELDS[Hbase.mutateRowTs_args._Fields.TIMESTAMP.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    // Same layout as the mutateRows result table: IO is 1 and IA is 2.
    MUTATE_ROW_RESULT_FIELDS = new int[Hbase.mutateRow_result._Fields.values().length];
    try {
      MUTATE_ROW_RESULT_FIELDS[Hbase.mutateRow_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROW_RESULT_FIELDS[Hbase.mutateRow_result._Fields.IA.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // MUTATIONS comes third after TABLE_NAME and ROW; the mutateRowTs table above also appends
    // TIMESTAMP as 4.
    MUTATE_ROW_ARGS_FIELDS = new int[Hbase.mutateRow_args._Fields.values().length];
    try {
      MUTATE_ROW_ARGS_FIELDS[Hbase.mutateRow_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROW_ARGS_FIELDS[Hbase.mutateRow_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      MUTATE_ROW_ARGS_FIELDS[Hbase.mutateRow_args._Fields.MUTATIONS.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    GET_ROW_WITH_COLUMNS_TS_RESULT_FIELDS = new int[Hbase.getRowWithColumnsTs_result._Fields.values().length];
    try {
      GET_ROW_WITH_COLUMNS_TS_RESULT_FIELDS[Hbase.getRowWithColumnsTs_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_WITH_COLUMNS_TS_RESULT_FIELDS[Hbase.getRowWithColumnsTs_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_ROW_WITH_COLUMNS_TS_ARGS_FIELDS = new int[Hbase.getRowWithColumnsTs_args._Fields.values().length];
    try {
      GET_ROW_WITH_COLUMNS_TS_ARGS_FIELDS[Hbase.getRowWithColumnsTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_WITH_COLUMNS_TS_ARGS_FIELDS[Hbase.getRowWithColumnsTs_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_WITH_COLUMNS_TS_ARGS_FIELDS[Hbase.getRowWithColumnsTs_args._Fields.COLUMNS.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_WITH_COLUMNS_TS_ARGS_FIELDS[Hbase.getRowWithColumnsTs_args._Fields.TIMESTAMP.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    GET_ROW_TS_RESULT_FIELDS = new int[Hbase.getRowTs_result._Fields.values().length];
    try {
      GET_ROW_TS_RESULT_FIELDS[Hbase.getRowTs_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_TS_RESULT_FIELDS[Hbase.getRowTs_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // TIMESTAMP takes 3 here because only TABLE_NAME and ROW precede it, against 4 in the tables
    // that also list COLUMNS.
    GET_ROW_TS_ARGS_FIELDS = new int[Hbase.getRowTs_args._Fields.values().length];
    try {
      GET_ROW_TS_ARGS_FIELDS[Hbase.getRowTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_TS_ARGS_FIELDS[Hbase.getRowTs_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_TS_ARGS_FIELDS[Hbase.getRowTs_args._Fields.TIMESTAMP.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    GET_ROW_WITH_COLUMNS_RESULT_FIELDS = new int[Hbase.getRowWithColumns_result._Fields.values().length];
    try {
      GET_ROW_WITH_COLUMNS_RESULT_FIELDS[Hbase.getRowWithColumns_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_WITH_COLUMNS_RESULT_FIELDS[Hbase.getRowWithColumns_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // Adds COLUMNS as 3 after the TABLE_NAME and ROW pair used by the getRow args table.
    GET_ROW_WITH_COLUMNS_ARGS_FIELDS = new int[Hbase.getRowWithColumns_args._Fields.values().length];
    try {
      GET_ROW_WITH_COLUMNS_ARGS_FIELDS[Hbase.getRowWithColumns_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_WITH_COLUMNS_ARGS_FIELDS[Hbase.getRowWithColumns_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_WITH_COLUMNS_ARGS_FIELDS[Hbase.getRowWithColumns_args._Fields.COLUMNS.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    // Each getRow-family result table maps just SUCCESS and IO, to 1 and 2.
    GET_ROW_RESULT_FIELDS = new int[Hbase.getRow_result._Fields.values().length];
    try {
      GET_ROW_RESULT_FIELDS[Hbase.getRow_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_RESULT_FIELDS[Hbase.getRow_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_ROW_ARGS_FIELDS = new int[Hbase.getRow_args._Fields.values().length];
    try {
      GET_ROW_ARGS_FIELDS[Hbase.getRow_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ROW_ARGS_FIELDS[Hbase.getRow_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_VER_TS_RESULT_FIELDS = new int[Hbase.getVerTs_result._Fields.values().length];
    try {
      GET_VER_TS_RESULT_FIELDS[Hbase.getVerTs_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_TS_RESULT_FIELDS[Hbase.getVerTs_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_VER_TS_ARGS_FIELDS = new int[Hbase.getVerTs_args._Fields.values().length];
    try {
      GET_VER_TS_ARGS_FIELDS[Hbase.getVerTs_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_TS_ARGS_FIELDS[Hbase.getVerTs_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_TS_ARGS_FIELDS[Hbase.getVerTs_args._Fields.COLUMN.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_TS_ARGS_FIELDS[Hbase.getVerTs_args._Fields.TIMESTAMP.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    // NUM_VERSIONS is 5 in this table but 4 in the getVer args table below, because TIMESTAMP sits
    // ahead of it only here.
    try {
      GET_VER_TS_ARGS_FIELDS[Hbase.getVerTs_args._Fields.NUM_VERSIONS.ordinal()] = 5;
    } catch (NoSuchFieldError ex) {}
    GET_VER_RESULT_FIELDS = new int[Hbase.getVer_result._Fields.values().length];
    try {
      GET_VER_RESULT_FIELDS[Hbase.getVer_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_RESULT_FIELDS[Hbase.getVer_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_VER_ARGS_FIELDS = new int[Hbase.getVer_args._Fields.values().length];
    try {
      GET_VER_ARGS_FIELDS[Hbase.getVer_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_ARGS_FIELDS[Hbase.getVer_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_ARGS_FIELDS[Hbase.getVer_args._Fields.COLUMN.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_VER_ARGS_FIELDS[Hbase.getVer_args._Fields.NUM_VERSIONS.ordinal()] = 4;
    } catch (NoSuchFieldError ex) {}
    GET_RESULT_FIELDS = new int[Hbase.get_result._Fields.values().length];
    try {
      GET_RESULT_FIELDS[Hbase.get_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_RESULT_FIELDS[Hbase.get_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_ARGS_FIELDS = new int[Hbase.get_args._Fields.values().length];
    try {
      GET_ARGS_FIELDS[Hbase.get_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ARGS_FIELDS[Hbase.get_args._Fields.ROW.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_ARGS_FIELDS[Hbase.get_args._Fields.COLUMN.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    // The deleteTable tables, like the enable and disable tables further down, hold one args
    // entry, TABLE_NAME, and one result entry, IO, each mapped to 1.
    DELETE_TABLE_RESULT_FIELDS = new int[Hbase.deleteTable_result._Fields.values().length];
    try {
      DELETE_TABLE_RESULT_FIELDS[Hbase.deleteTable_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    DELETE_TABLE_ARGS_FIELDS = new int[Hbase.deleteTable_args._Fields.values().length];
    try {
      DELETE_TABLE_ARGS_FIELDS[Hbase.deleteTable_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // The only result table with an EXIST entry; it follows IO and IA and so gets 3.
    CREATE_TABLE_RESULT_FIELDS = new int[Hbase.createTable_result._Fields.values().length];
    try {
      CREATE_TABLE_RESULT_FIELDS[Hbase.createTable_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      CREATE_TABLE_RESULT_FIELDS[Hbase.createTable_result._Fields.IA.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    try {
      CREATE_TABLE_RESULT_FIELDS[Hbase.createTable_result._Fields.EXIST.ordinal()] = 3;
    } catch (NoSuchFieldError ex) {}
    // COLUMN_FAMILIES is the second entry and takes 2.
    CREATE_TABLE_ARGS_FIELDS = new int[Hbase.createTable_args._Fields.values().length];
    try {
      CREATE_TABLE_ARGS_FIELDS[Hbase.createTable_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      CREATE_TABLE_ARGS_FIELDS[Hbase.createTable_args._Fields.COLUMN_FAMILIES.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // getTableRegions and getColumnDescriptors share a layout: TABLE_NAME alone in args, SUCCESS
    // then IO in results.
    GET_TABLE_REGIONS_RESULT_FIELDS = new int[Hbase.getTableRegions_result._Fields.values().length];
    try {
      GET_TABLE_REGIONS_RESULT_FIELDS[Hbase.getTableRegions_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_TABLE_REGIONS_RESULT_FIELDS[Hbase.getTableRegions_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_TABLE_REGIONS_ARGS_FIELDS = new int[Hbase.getTableRegions_args._Fields.values().length];
    try {
      GET_TABLE_REGIONS_ARGS_FIELDS[Hbase.getTableRegions_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    GET_COLUMN_DESCRIPTORS_RESULT_FIELDS = new int[Hbase.getColumnDescriptors_result._Fields.values().length];
    try {
      GET_COLUMN_DESCRIPTORS_RESULT_FIELDS[Hbase.getColumnDescriptors_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_COLUMN_DESCRIPTORS_RESULT_FIELDS[Hbase.getColumnDescriptors_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    GET_COLUMN_DESCRIPTORS_ARGS_FIELDS = new int[Hbase.getColumnDescriptors_args._Fields.values().length];
    try {
      GET_COLUMN_DESCRIPTORS_ARGS_FIELDS[Hbase.getColumnDescriptors_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    GET_TABLE_NAMES_RESULT_FIELDS = new int[Hbase.getTableNames_result._Fields.values().length];
    try {
      GET_TABLE_NAMES_RESULT_FIELDS[Hbase.getTableNames_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      GET_TABLE_NAMES_RESULT_FIELDS[Hbase.getTableNames_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    // Created with no try statement after it, so however many constants the enum declares, every
    // slot stays 0.
    GET_TABLE_NAMES_ARGS_FIELDS = new int[Hbase.getTableNames_args._Fields.values().length];
    MAJOR_COMPACT_RESULT_FIELDS = new int[Hbase.majorCompact_result._Fields.values().length];
    try {
      MAJOR_COMPACT_RESULT_FIELDS[Hbase.majorCompact_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    MAJOR_COMPACT_ARGS_FIELDS = new int[Hbase.majorCompact_args._Fields.values().length];
    try {
      // TABLE_NAME_OR_REGION_NAME is the only argument entry both here and in the compact args
      // table below, mapped to 1 in each.
      MAJOR_COMPACT_ARGS_FIELDS[Hbase.majorCompact_args._Fields.TABLE_NAME_OR_REGION_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    COMPACT_RESULT_FIELDS = new int[Hbase.compact_result._Fields.values().length];
    try {
      COMPACT_RESULT_FIELDS[Hbase.compact_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    COMPACT_ARGS_FIELDS = new int[Hbase.compact_args._Fields.values().length];
    try {
      COMPACT_ARGS_FIELDS[Hbase.compact_args._Fields.TABLE_NAME_OR_REGION_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // Among the tables filled from here to the end of the block, only this result table maps
    // SUCCESS as well as IO.
    IS_TABLE_ENABLED_RESULT_FIELDS = new int[Hbase.isTableEnabled_result._Fields.values().length];
    try {
      IS_TABLE_ENABLED_RESULT_FIELDS[Hbase.isTableEnabled_result._Fields.SUCCESS.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    try {
      IS_TABLE_ENABLED_RESULT_FIELDS[Hbase.isTableEnabled_result._Fields.IO.ordinal()] = 2;
    } catch (NoSuchFieldError ex) {}
    IS_TABLE_ENABLED_ARGS_FIELDS = new int[Hbase.isTableEnabled_args._Fields.values().length];
    try {
      IS_TABLE_ENABLED_ARGS_FIELDS[Hbase.isTableEnabled_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    DISABLE_TABLE_RESULT_FIELDS = new int[Hbase.disableTable_result._Fields.values().length];
    try {
      DISABLE_TABLE_RESULT_FIELDS[Hbase.disableTable_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    DISABLE_TABLE_ARGS_FIELDS = new int[Hbase.disableTable_args._Fields.values().length];
    try {
      DISABLE_TABLE_ARGS_FIELDS[Hbase.disableTable_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    ENABLE_TABLE_RESULT_FIELDS = new int[Hbase.enableTable_result._Fields.values().length];
    try {
      ENABLE_TABLE_RESULT_FIELDS[Hbase.enableTable_result._Fields.IO.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
    // The last table filled. The JVM runs this static block once, under the class-initialization
    // lock, so a thread that reads any table through this class sees every entry the block wrote.
    ENABLE_TABLE_ARGS_FIELDS = new int[Hbase.enableTable_args._Fields.values().length];
    try {
      ENABLE_TABLE_ARGS_FIELDS[Hbase.enableTable_args._Fields.TABLE_NAME.ordinal()] = 1;
    } catch (NoSuchFieldError ex) {}
  }

}
