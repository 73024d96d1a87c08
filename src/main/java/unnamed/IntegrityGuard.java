/*
 * Tells an official install from a repackaged or injected one: the SHA-256 of the install's
 * signing certificate must equal the official release certificate's, and the process's memory
 * map must show no hooking framework.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.security.MessageDigest;
import java.util.Locale;

public final class IntegrityGuard {
    /**
     * Hex SHA-256 of the official release certificate. The release key is not part of these
     * sources, so until the release build sets it, no install counts as official.
     */
    private static final String OFFICIAL_CERT_SHA256 = "";

    private static final String[] INJECTION_MARKS = {"frida", "xposed", "substrate", "lsposed", "riru", "zygisk"};

    public static boolean isTampered(Context context) {
        return !hasOfficialSignature(context) || isInjected();
    }

    public static boolean hasOfficialSignature(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            Signature[] signatures;
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = info.signingInfo.getApkContentsSigners();
            } else {
                signatures = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            }
            if (signatures == null || signatures.length == 0 || OFFICIAL_CERT_SHA256.isEmpty()) return false;
            for (Signature signature : signatures) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
                StringBuilder hex = new StringBuilder();
                for (byte b : digest) hex.append(String.format(Locale.ROOT, "%02x", b));
                if (!OFFICIAL_CERT_SHA256.equalsIgnoreCase(hex.toString())) return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isInjected() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/maps"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String lower = line.toLowerCase(Locale.ROOT);
                for (String mark : INJECTION_MARKS) {
                    if (lower.contains(mark)) return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }
}
