package co.rendania.translation.offlinemodel

/** Download state of one offline model package. */
enum class TmkOfflineModelPackageState {
    NOT_DOWNLOADED,
    NEED_UPDATE,
    DOWNLOADING,
    UNZIPPING,
}
