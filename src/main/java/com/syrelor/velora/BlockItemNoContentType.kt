package com.syrelor.velora

// items(blocks) default lambda – always null.
internal object BlockItemNoContentType : (Any) -> Any? {
    /**
     * Null content type for every block, so all rows share one type.
     */
    override fun invoke(b: Any) = null
}
