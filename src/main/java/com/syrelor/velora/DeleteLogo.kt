/*
 * Deletes the logo and refreshes the session, discarding any exception.
 */
package com.syrelor.velora

suspend fun deleteLogo(api: Api, session: Session) {
    runCatching { api.raw("DELETE", "/me/logo", null, null); session.refresh() }
}
