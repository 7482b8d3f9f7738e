package ir.melnonor.app.data

import kotlinx.serialization.json.Json

/** Shared decoder: keys the models do not declare are skipped. */
val APP_JSON = Json { ignoreUnknownKeys = true }
