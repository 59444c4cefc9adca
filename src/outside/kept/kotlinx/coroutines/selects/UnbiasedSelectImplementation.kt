/*
 * Buffers select clauses instead of handling them as they are declared. c and f append ClauseData
 * to u, and p calls D before super.p. D shuffles the list and calls x on every entry, so
 * declaration order gives no clause priority.
 */
package kotlinx.coroutines.selects

@PublishedApi
internal open class UnbiasedSelectImplementation<R> protected constructor() : SelectImplementation<R>(null) {

    private val u: MutableList<ClauseData> = ArrayList()

    // registers the collected clauses in random order, then forgets them
    private fun D() {
        try {
            // The finally block empties u even if some x call throws, so no stale clauses remain.
            u.shuffle()
            u.forEach { clauseData -> clauseData.x() }
        } finally {
            u.clear()
        }
    }

    /**
     * Clause0 entries pass i() in the fourth slot, where f passes null.
     */
    override fun c(clause: SelectClause0, block: suspend () -> R) {
        u.add(
            ClauseData(
                clause.b,
                clause.a,
                clause.d,
                i(),
                block,
                clause.c
            )
        )
    }

    override fun <Q> f(clause: SelectClause1<Q>, block: suspend (Q) -> R) {
        u.add(
            ClauseData(
                clause.b,
                clause.a,
                clause.d,
                null,
                block,
                clause.c
            )
        )
    }

    /**
     * D has to run first so that every buffered clause has gone through x before super.p.
     */
    override suspend fun p(): R {
        D()
        return super.p()
    }
}
