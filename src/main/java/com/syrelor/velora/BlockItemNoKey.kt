package com.syrelor.velora

// items(blocks) default lambda – always null.
internal object BlockItemNoKey : (Any) -> Any? {
    /**
     * A null key makes the lazy list fall back to index-based keys.
     */
    override fun invoke(b: Any) = null
}
