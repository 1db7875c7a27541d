/*
 * Reads the signing certificates of an installed package through PackageManager and hashes each
 * one to an uppercase hex SHA-256 string. normalize puts fingerprints written with colons, spaces
 * or lowercase into that same form so they can be compared.
 */
package com.gartelix.cps.monitor

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.security.MessageDigest

/**
 * 实时读取本机某个已安装应用的签名 SHA-256 指纹。
 */
object SignatureUtil {

    /**
     * 返回给定包名在本机上的签名 SHA-256 列表（按出现顺序）；读取失败时返回空列表。
     * 过程中无文件 I/O，仅通过 PackageManager 拿 Signature 字节再做哈希。
     */
    fun getSignatureSha256(context: Context, packageName: String): List<String> {
        val pm: PackageManager = context.packageManager
        return try {
            // From Android P, signingInfo is used. Multiple signers give the current signer set. A
            // single signer gives its certificate history, so rotated-out certificates are hashed
            // too.
            val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val info = pkgInfo.signingInfo
                if (info == null) {
                    emptyArray()
                } else if (info.hasMultipleSigners()) {
                    info.apkContentsSigners
                } else {
                    info.signingCertificateHistory
                }
            } else {
                @Suppress("DEPRECATION")
                val pkgInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                pkgInfo.signatures ?: emptyArray()
            }
            signatures.map { sha256(it.toByteArray()) }
        } catch (e: PackageManager.NameNotFoundException) {
            // Every failure, including an unknown package, returns an empty list, so callers
            // cannot tell missing from unreadable.
            emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    private fun sha256(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256").digest(bytes)
        val sb = StringBuilder(md.size * 2)
        for (b in md) {
            // Each byte becomes two hex digits, so a 32-byte digest yields 64 characters.
            sb.append(String.format("%02X", b))
        }
        return sb.toString()
    }

    /** 归一化：去冒号空格、转大写。 */
    fun normalize(hash: String): String =
        hash.replace(":", "").replace(" ", "").uppercase()
}
