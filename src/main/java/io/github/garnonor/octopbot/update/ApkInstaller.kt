package io.github.garnonor.octopbot.update

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import java.io.File
import java.security.MessageDigest

/**
 * Builds the system package-installer intents for a local APK, reports whether "install
 * unknown apps" is allowed for this app, and compares an APK's signers with this app's.
 */
object ApkInstaller {
  /**
   * Whether [apk] is this app's package and is signed by the same certificate set as the
   * installed app, as read by `PackageManager`. Unsigned/unreadable APKs return false.
   */
  fun matchesInstalled(context: Context, apk: File): Boolean {
    val pm = context.packageManager
    val archive = archiveInfo(pm, apk) ?: return false
    // A signer match alone is not enough; the archive must also carry this app's package name.
    if (archive.packageName != context.packageName) return false
    // If the installed info can't be read, its signer list is empty and this returns false.
    return signersMatch(signers(installedInfo(pm, context.packageName)), signers(archive))
  }

  /** True when [installed] is non-empty and has the same certificate digests as [archive]. */
  fun signersMatch(installed: List<ByteArray>, archive: List<ByteArray>): Boolean {
    // Compared as sets of SHA-256 hex digests, so order and duplicates don't matter.
    val want = installed.map { digest(it) }.toSet()
    // An empty installed list never matches, even against an empty archive list.
    return want.isNotEmpty() && want == archive.map { digest(it) }.toSet()
  }

  /**
   * Gives 64 lowercase hex characters per certificate.
   */
  private fun digest(cert: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(cert)
      .joinToString("") { "%02x".format(it) }

  private fun signers(info: PackageInfo?): List<ByteArray> {
    if (info == null) return emptyList()
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      // apkContentsSigners leaves out the signing-certificate history, so a rotated-away key is
      // not compared.
      info.signingInfo?.apkContentsSigners?.map { it.toByteArray() } ?: emptyList()
    } else {
      @Suppress("DEPRECATION") info.signatures?.map { it.toByteArray() } ?: emptyList()
    }
  }

  private fun flags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES
    else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES

  /**
   * From TIRAMISU the PackageInfoFlags overload replaces the deprecated int-flags one.
   */
  private fun archiveInfo(pm: PackageManager, apk: File): PackageInfo? =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      pm.getPackageArchiveInfo(apk.path, PackageManager.PackageInfoFlags.of(flags().toLong()))
    else @Suppress("DEPRECATION") pm.getPackageArchiveInfo(apk.path, flags())

  /**
   * getPackageInfo throws NameNotFoundException for a missing package, which becomes null here.
   */
  private fun installedInfo(pm: PackageManager, pkg: String): PackageInfo? = runCatching {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(flags().toLong()))
    else @Suppress("DEPRECATION") pm.getPackageInfo(pkg, flags())
  }.getOrNull()

  fun canInstall(context: Context): Boolean =
    context.packageManager.canRequestPackageInstalls()

  /** The "install unknown apps" system settings page for this app. */
  fun unknownSourcesIntent(context: Context): Intent =
    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
      Uri.parse("package:${context.packageName}"))

  /**
   * Installer intent for [apk]. The file is shared through the app's `.photos` FileProvider
   * authority with read permission granted, and the .apk MIME type is set explicitly.
   */
  fun installIntent(context: Context, apk: File): Intent {
    // The authority must match a manifest FileProvider whose paths cover the APK's directory, or
    // getUriForFile throws IllegalArgumentException.
    val uri = FileProvider.getUriForFile(context, "${context.packageName}.photos", apk)
    return Intent(Intent.ACTION_VIEW)
      .setDataAndType(uri, "application/vnd.android.package-archive")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }
}
