/*
 * Gives the settings web page a set of @JavascriptInterface calls that read and write named
 * ConfStore entries. Boolean options are stored as the strings "1" and "0" and read back through
 * getConfInt, so the default passed at each read decides what the page shows before anything is
 * saved. The "Pro" flag links several calls: activateAccount sets it after a key check, and
 * saveDict and saveEditor write only while it reads 1. Other calls list enabled input methods,
 * assemble layout text, open system screens, test vibration or finish the hosting activity.
 */
package app.bridge

import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Base64
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec

import javax.crypto.Cipher

import org.selvenia.hlider.MainActivity

// JavaScript bridge for the settings page


class SettingsBridge(var context: Context) {

    // <editor-fold desc="Properties">
    var activity: MainActivity = context as MainActivity
    // </editor-fold>

    // <editor-fold desc="SecureKey">
    // The key is decrypted with the public key and must match the stored account or package key
    @JavascriptInterface
    fun activateAccount(key: String):String {
        // The constant is a Base64 form of an X.509-encoded RSA public key, which the next three
        // lines turn into a PublicKey.
        val secureKey = "MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAK7y" +
                "OVVEDmGrrQICZhI/z3lklx3/xIP5GsdYp" +
                "EncW96aZrpEa7JmkUkh351CkaSop9xHGQ" +
                "SUFi9UNMp6EXYUIo8CAwEAAQ=="

        // This decoding and the KeyFactory call sit outside the try, so an exception from them
        // reaches the calling page instead of producing an empty result.
        val strKeyPK = Base64.decode(secureKey, Base64.NO_WRAP) // 2
        val x509PK = X509EncodedKeySpec(strKeyPK)
        val pk = KeyFactory.getInstance("RSA").generatePublic(x509PK)

        // Stays empty when any step in the try throws, such as bad Base64, wrong block length or a
        // padding mismatch, because the catch discards the exception.
        var strKeyPure = "" // checked key
        try {
            // Decrypting with the public key recovers only data encrypted with the matching
            // private key, so only a token made with that private key decrypts to a stored value.
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, pk)
            val encoded = Base64.decode(key, Base64.NO_WRAP)
            val decoded = cipher.doFinal(encoded)
            strKeyPure = String(decoded, Charsets.UTF_8)
        } catch (e: Exception) {
        }
        // Both stored keys default to empty, and an empty stored key is never accepted as a match.
        val strKeyAccount = ConfStore.getConfValue(context, "Account", "")
        val strKeyPackage = ConfStore.getConfValue(context, "PackageKey", "")
        // The non-empty guard keeps a failed decrypt from passing. If decryption throws and
        // Account is unset, both sides are "" but the guard rejects the match. Account is checked
        // before PackageKey, so it wins when both are equal.
        if (strKeyAccount != "" && strKeyPure == strKeyAccount) {
            ConfStore.setConfValue(context, "Pro", "1")
            return strKeyAccount
        }
        if (strKeyPackage != "" && strKeyPure == strKeyPackage) {
            ConfStore.setConfValue(context, "Pro", "1")
            return strKeyPackage
        }
        // An empty return means no match. Pro is left as it was and is not reset to 0.
        return ""
    }
    // </editor-fold>

    // <editor-fold desc="Settings">
    @JavascriptInterface
    fun loadArrows(): String {
        return ConfStore.getConfValue(context, "Arrows", "")
    }

    @JavascriptInterface
    fun loadBold(): Boolean {
        // Any stored value other than 1 reads as false.
        return ConfStore.getConfInt(context, "Bold", 0) == 1
    }

    @JavascriptInterface
    fun loadCapitalization(): Boolean {
        return ConfStore.getConfInt(context, "HideCap", 0) == 1
    }

    @JavascriptInterface
    fun loadCellMax(): Int {
        return ConfStore.getConfInt(context, "CellMax", 80)
    }

    @JavascriptInterface
    fun loadColors(): String {
        return ConfStore.getConfValue(context, "Colors", "")
    }

    @JavascriptInterface
    fun loadCorrect(): Boolean {
        // Unlike the other Hide flags, this one defaults to 1, so it reads true until
        // saveCorrect(false) is called.
        return ConfStore.getConfInt(context, "HideCorrect", 1) == 1
    }

    @JavascriptInterface
    fun loadDict(): String {
        return ConfStore.getConfValue(context, "Dict", "")
    }

    @JavascriptInterface
    fun loadDop(): String {
        return ConfStore.getConfValue(context, "Dop", "")
    }

    @JavascriptInterface
    fun loadDouble(): Boolean {
        return ConfStore.getConfInt(context, "Double", 0) == 1
    }

    @JavascriptInterface
    fun loadEditor(): String {
        return ConfStore.getConfValue(context, "Editor", "")
    }

    @JavascriptInterface
    fun loadHint(): Boolean {
        return ConfStore.getConfInt(context, "HideHint", 0) == 1
    }

    @JavascriptInterface
    fun loadLongTap(): Long {
        // The stored integer is widened to Long. When nothing is stored, the page receives 700.
        return ConfStore.getConfInt(context, "LongTap", 700).toLong()
    }

    @JavascriptInterface
    fun loadOffset(): Int {
        return ConfStore.getConfInt(context, "Offset", 6)
    }

    @JavascriptInterface
    fun loadPackageKey(): String {
        return ConfStore.getConfValue(context, "PackageKey", "")
    }

    @JavascriptInterface
    fun loadPath(): Boolean {
        return ConfStore.getConfInt(context, "HidePath", 0) == 1
    }

    @JavascriptInterface
    fun loadPro(): Boolean {
        // This is the flag that activateAccount sets and that saveDict and saveEditor check.
        return ConfStore.getConfInt(context, "Pro", 0) == 1
    }

    @JavascriptInterface
    fun loadRowMax(): Int {
        return ConfStore.getConfInt(context, "RowMax", 65)
    }

    @JavascriptInterface
    fun loadSlide(): Int {
        return ConfStore.getConfInt(context, "Slide", 3)
    }

    @JavascriptInterface
    fun loadStream(): String {
        // Defaults to "NOTIFICATION" when nothing is stored. Values from saveStream are stored
        // without any check.
        return ConfStore.getConfValue(context, "Stream", "NOTIFICATION")
    }

    @JavascriptInterface
    fun loadTheme(): String {
        return ConfStore.getConfValue(context, "Theme", "LIGHT")
    }

    @JavascriptInterface
    fun loadVibrate(): Long {
        return ConfStore.getConfInt(context, "Vibrate", 0).toLong()
    }

    @JavascriptInterface
    fun saveArrows(text: String) {
        ConfStore.setConfValue(context, "Arrows", text)
    }

    @JavascriptInterface
    fun saveBold(update: Boolean) {
        // Writes "1" or "0" so that the matching loader's comparison with 1 reads the value back
        // correctly.
        ConfStore.setConfValue(context, "Bold", if (update) "1" else "0")
    }

    @JavascriptInterface
    fun saveCapitalization(update: Boolean) {
        ConfStore.setConfValue(context, "HideCap", if (update) "1" else "0")
    }

    @JavascriptInterface
    fun saveCellMax(max: Int) {
        ConfStore.setConfValue(context, "CellMax", max.toString())
    }

    @JavascriptInterface
    fun saveColors(text: String) {
        ConfStore.setConfValue(context, "Colors", text)
    }

    @JavascriptInterface
    fun saveCorrect(update: Boolean) {
        ConfStore.setConfValue(context, "HideCorrect", if (update) "1" else "0")
    }

    @JavascriptInterface
    fun saveDict(text: String) {
        // When Pro is not 1 the text is dropped silently. The call returns nothing, so the page
        // cannot tell that the save did not happen.
        if (ConfStore.getConfInt(context, "Pro", 0) == 1)
            ConfStore.setConfValue(context, "Dict", text)
    }

    @JavascriptInterface
    fun saveDop(text: String) {
        ConfStore.setConfValue(context, "Dop", text)
    }

    @JavascriptInterface
    fun saveDouble(update: Boolean) {
        ConfStore.setConfValue(context, "Double", if (update) "1" else "0")
    }

    @JavascriptInterface
    fun saveEditor(text: String) {
        // Uses the same Pro gate as saveDict. loadLayouts reads the Editor value that is saved
        // here.
        if (ConfStore.getConfInt(context, "Pro", 0) == 1)
            ConfStore.setConfValue(context, "Editor", text)
    }

    @JavascriptInterface
    fun saveHint(update: Boolean) {
        ConfStore.setConfValue(context, "HideHint", if (update) "1" else "0")
    }

    @JavascriptInterface
    fun saveKeyboard(id: String) {
        // This id becomes the first line returned by loadKeyboards.
        ConfStore.setConfValue(context, "Keyboard", id)
    }

    @JavascriptInterface
    fun saveLongTap(value: Long) {
        ConfStore.setConfValue(context, "LongTap", value.toString())
    }

    @JavascriptInterface
    fun saveOffset(offset: Int) {
        ConfStore.setConfValue(context, "Offset", offset.toString())
    }

    @JavascriptInterface
    fun savePath(update: Boolean) {
        ConfStore.setConfValue(context, "HidePath", if (update) "1" else "0")
    }

    @JavascriptInterface
    fun saveRowMax(max: Int) {
        ConfStore.setConfValue(context, "RowMax", max.toString())
    }

    @JavascriptInterface
    fun saveSlide(slide: Int) {
        ConfStore.setConfValue(context, "Slide", slide.toString())
    }

    @JavascriptInterface
    fun saveStream(stream: String) {
        ConfStore.setConfValue(context, "Stream", stream)
    }

    @JavascriptInterface
    fun saveTheme(theme: String) {
        ConfStore.setConfValue(context, "Theme", theme)
    }

    @JavascriptInterface
    fun saveVibrate(delay: Long) {
        ConfStore.setConfValue(context, "Vibrate", delay.toString())
    }

    @JavascriptInterface
    fun saveVoice(id: String) {
        ConfStore.setConfValue(context, "Voice", id)
    }
    // </editor-fold>

    // <editor-fold desc="Functions">

    @JavascriptInterface
    fun installDict(extId: String) {
        // extId is appended to the download address as given, without any encoding.
        val link = "https://dictionaries.example/download_" + extId
        val extIntent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // Opens the address with an ACTION_VIEW intent and no launch options.
        ContextCompat.startActivity(context, extIntent, null)
    }

    @JavascriptInterface
    fun loadKeyboards(): String {
        // The stored keyboard always comes first, even when it is empty. For example, an empty
        // setting with one enabled method returns "\nid Label".
        val currKBD = ConfStore.getConfValue(context, "Keyboard", "")
        val kbdList = mutableListOf(currKBD)
        // If the service is unavailable, only the stored entry is returned.
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            val inputMethods = imm.enabledInputMethodList
            for (inputMethod: InputMethodInfo in inputMethods) {
                // Skip this app's own keyboard
                if (inputMethod.packageName == "org.selvenia.hlider.keyboard") continue
                // Each line holds the input method id, a space, and its label as loaded through
                // the package manager.
                kbdList.add(inputMethod.id + " " + inputMethod.loadLabel(context.packageManager))
            }
        }
        return kbdList.joinToString("\n")
    }

    @JavascriptInterface
    fun loadLayouts(): String {
        // Layouts is split on commas and later rejoined with commas, so that part of the value
        // comes back unchanged. Both reads fall back to LayoutRegistry.locale.
        val layoutsList = ConfStore.getConfValue(context, "Layouts", LayoutRegistry.locale).split(",").toMutableList()
        // Editor text is split into blocks at blank lines, and only the first line of each block
        // is examined.
        var editorList = ConfStore.getConfValue(context, "Editor", LayoutRegistry.locale).split("\n\n")
        var editorText = ""
        for (block in editorList) {
            val lines = block.split("\n")
            if (lines.size > 0) {
                val firstLine = lines[0]
                val separator = firstLine.indexOf(":")
                // Lines with no colon are skipped. Otherwise the text before the first colon is
                // the name and the rest is the value, both trimmed.
                if (separator >= 0) {
                    val name = firstLine.substring(0, separator).trim()
                    val value = firstLine.substring(separator + 1).trim()
                    // Blocks with an empty value or a name starting with "#" are dropped. For
                    // example, "ru: abc\nx\n\n#t: y\n\nen:" yields "\nru:abc".
                    if (value != "" && !name.startsWith("#", false))
                        editorText += "\n" + name + ":" + value
                }
            }
        }
        // The result is the comma-joined layouts followed by one "\nname:value" line for each kept
        // editor block.
        return layoutsList.joinToString(",") + editorText
    }

    @JavascriptInterface
    fun loadVoices(): String {
        val currTTS = ConfStore.getConfValue(context, "Voice", "")
        // Builds the same newline-joined form as loadKeyboards, with the stored Voice value on the
        // first line.
        val ttsList = mutableListOf(currTTS)
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            val inputMethods = imm.enabledInputMethodList
            for (inputMethod: InputMethodInfo in inputMethods) {
                // Skip this app's own keyboard
                if (inputMethod.packageName == "org.selvenia.hlider.keyboard") continue
                ttsList.add(inputMethod.id + " " + inputMethod.loadLabel(context.packageManager))
            }
        }
        return ttsList.joinToString("\n")
    }

    @JavascriptInterface
    fun saveLayouts(text: String) {
        // Collapses any run of two or more newlines to exactly two. For example, "a\n\n\n\nb"
        // becomes "a\n\nb".
        val regex = "\\n\\n+".toRegex()
        val layouts = regex.replace(text, "\n\n")
        ConfStore.setConfValue(context, "Layouts", layouts)
    }

    @JavascriptInterface
    fun selectAccount(defaultKey: Int) {
        // The chooser offers only the two listed account types and has no preselected account.
        val selectedAccount: Intent = AccountManager.newChooseAccountIntent(
                null, null, arrayOf("com.google", "com.google.android.legacyimap"),
                false, null, null, null, null)
        // defaultKey is passed as the request code, so the chosen account is delivered to the
        // activity's onActivityResult with that code.
        activity.startActivityForResult(selectedAccount, defaultKey, null)
    }

    @JavascriptInterface
    fun checkVibrate(ms: Long) {
        // On API 26 and later a one-shot effect at default amplitude is used, and createOneShot
        // requires a positive duration. Older releases use the plain millisecond call.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator.vibrate(ms)
        }
    }

    @JavascriptInterface
    fun exit() {
        // Finishing the activity also closes the settings page that it hosts.
        activity.finish()
    }

    @JavascriptInterface
    fun settingsIME() {
        // Opens the system screen where input methods are enabled.
        val intentIME = Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
        context.startActivity(intentIME)
    }
    @JavascriptInterface
    fun settingsKBD() {
        // Shows the system keyboard picker. If the service is unavailable, the safe call does
        // nothing.
        val inputMethodManager: InputMethodManager? = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        inputMethodManager?.showInputMethodPicker()
    }
    // </editor-fold>
}
