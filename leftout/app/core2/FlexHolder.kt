// Lines moved out of src/main/java/app/core2/FlexHolder.kt, constructor(database: AppDatabase)
// (kind 0, the swan_record2 DAO): its insert and delete adapters, which no method of the DAO uses
// and whose classes the tree does not have. Not compiled.

        target = RecordInsertAdapter(1)
        buffer = RecordDeleteOrUpdateAdapter(0)
        handle = RecordDeleteOrUpdateAdapter(1)

// Imports of the replaced lines in loadByServerIps (now StringBuilder, StringUtil.appendPlaceholders,
// DBUtil.performBlocking and FunctionDispatcher 6):
// import app.collect.t_2
// import app.dispatch5.w0_2
