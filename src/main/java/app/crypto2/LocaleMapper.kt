/*
 * Converts locale-list snapshots between the TmkLocale model and its DTO form, and derives a short
 * key from a string. toDto copies fields directly, while toSnapshot checks the DTO: it rejects
 * unknown schemas, drops entries without codes, fills in missing display names and returns null
 * when nothing usable remains.
 */
package app.crypto2

import co.rendania.translation.LocaleItemSnapshotDto
import co.rendania.translation.LocaleLanguageSnapshotDto
import co.rendania.translation.LocaleListSnapshot
import co.rendania.translation.LocaleListSnapshotDto
import co.rendania.translation.model.TmkLocaleItem
import co.rendania.translation.model.TmkLocaleLanguage
import co.rendania.translation.model.TmkLocaleListResponse
import java.util.Locale

internal fun toDto(snapshot: LocaleListSnapshot): LocaleListSnapshotDto {
    return LocaleListSnapshotDto(
        version = snapshot.version,
        languages = snapshot.response.languages.map { lang ->
            LocaleLanguageSnapshotDto(
                code = lang.code,
                displayName = lang.displayName,
                locales = lang.locales.map { item ->
                    LocaleItemSnapshotDto(code = item.code, displayName = item.displayName)
                }
            )
        },
        savedAt = snapshot.savedAt
    )
}

internal fun toSnapshot(dto: LocaleListSnapshotDto): LocaleListSnapshot? {
    // Only schema version 1 is understood; any other value makes the whole DTO yield null.
    if (dto.schemaVersion != 1) return null
    val langs = (dto.languages ?: emptyList()).mapNotNull { langDto ->
        val code = langDto.code?.trim().orEmpty()
        if (code.isEmpty()) return@mapNotNull null
        // A blank or missing display name falls back to the trimmed code, so code " en " with an
        // empty name gives displayName "en".
        val display = langDto.displayName?.takeIf { it.isNotBlank() } ?: code
        val locales = (langDto.locales ?: emptyList()).mapNotNull mapLocale@{ itemDto ->
            val itemCode = itemDto.code?.trim().orEmpty()
            if (itemCode.isEmpty()) {
                return@mapLocale null
            }
            val itemDisplay = itemDto.displayName?.takeIf { it.isNotBlank() } ?: itemCode
            TmkLocaleItem(itemCode, itemDisplay)
        }.ifEmpty {
            listOf(TmkLocaleItem(code, display))
        }
        TmkLocaleLanguage(
            code = code,
            displayName = display,
            locales = locales
        )
    }
    // Null also results when the list was missing or every language lacked a code.
    if (langs.isEmpty()) return null
    return LocaleListSnapshot(
        version = dto.version,
        response = TmkLocaleListResponse(
            version = dto.version,
            languages = langs
        ),
        savedAt = dto.savedAt
    )
}

fun normalizeKey(key: String?): String {
    // Trimming, stripping all trailing slashes and lowercasing make " Foo/ " and "foo" produce the
    // same key.
    val normalized = key?.trim()?.trimEnd('/')?.lowercase(Locale.ROOT)
    // An empty result yields a fixed decrypted string; otherwise the hashCode is read as an
    // unsigned 32-bit value in hex, so a hash of -1 becomes "ffffffff".
    return if (normalized.isNullOrEmpty()) StringDecryptor.decrypt(
        byteArrayOf(-6, 109, 41, 13, -34, -65),
        byteArrayOf(-108, 2, 75, 108, -83, -38, 31, -127)
    ) else normalized.hashCode().toLong().and(0xffffffffL).toString(16)
}
