package ir.melnonor.app.ui

/** Backend address used when no "ritm_url" setting is stored. */
object Ritm {
    const val API_BASE = "https://YOUR_PROJECT.supabase.co"
}
