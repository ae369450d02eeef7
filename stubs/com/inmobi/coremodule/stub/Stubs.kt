// Stand-in for the core module's stubs store (com.inmobi.coremodule.stub): an in-memory store, one
// row per package.
package com.inmobi.coremodule.stub

class Stubs {
    private val rows = LinkedHashMap<String, StubEntity>()
    private var nextId = 0L

    /** Stores the stub, replacing any for the same package, and returns its row id. */
    @Synchronized
    fun insert(stub: StubEntity): Long {
        rows[stub.packageName] = stub
        return nextId++
    }

    @Synchronized
    fun findOne(packageName: String): StubEntity? = rows[packageName]

    @Synchronized
    fun findOneAndDelete(packageName: String): StubEntity? = rows.remove(packageName)
}
