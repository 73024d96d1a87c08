/*
 * Finds installed launcher apps that correspond to a fixed table of known packages and returns
 * them as (package name, label) tuples. It first maps each launchable package to its label. It
 * then takes exact package matches in table order. Finally it scans the remaining installed apps
 * for labels containing a table entry's keyword. Each table entry yields at most one result,
 * tracked by its index in a set of used indices shared by both passes.
 */
package unnamed;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.example.foresee_app.OverlayReminderService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class RideAppScanner {
    /**
     * Each Tuple pairs a package name with its label keywords; list position is the index the
     * scanner marks as used.
     */
    public static final List RIDE_APPS = ListFactory.fromArray(new Tuple[]{new Tuple("com.sdu.didi.psnger", Utils.listOf("滴滴")), new Tuple("com.huaxiaozhu.passenger", Utils.listOf("花小猪")), new Tuple("com.autonavi.minimap", Utils.listOf("高德")), new Tuple("com.hellobike.hitch", Utils.listOf("哈啰")), new Tuple("com.jingyao.easybike", Utils.listOf("哈啰")), new Tuple("com.t3go.passenger", ListFactory.fromArray(new String[]{"t3出行", "t3 出行"})), new Tuple("cn.caocao.passenger", Utils.listOf("曹操")), new Tuple("com.meituan.rideapp", Utils.listOf("美团打车")), new Tuple("com.ygjy.passenger", Utils.listOf("阳光出行")), new Tuple("com.wanshun.passenger", Utils.listOf("万顺"))});

    public static final ArrayList<RideOption> findInstalledRideApps(OverlayReminderService service) {
        List<ResolveInfo> list;
        PackageManager packageManager = service.getPackageManager();
        try {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            list = packageManager.queryIntentActivities(launcher, 0);
        } catch (Exception e) {
            list = EmptyLists.EMPTY;
        }
        HashMap<String, String> labels = new HashMap<>();
        for (ResolveInfo resolveInfo : list) {
            String packageName = resolveInfo.activityInfo.packageName;
            // Several launcher activities can share a package; only the first one's label is kept,
            // and the package name stands in if loading the label fails.
            if (!labels.containsKey(packageName)) {
                String label;
                try {
                    label = resolveInfo.loadLabel(packageManager).toString();
                } catch (Exception e) {
                    label = packageName;
                }
                labels.put(packageName, label);
            }
        }
        ArrayList<RideOption> result = new ArrayList<>();
        HashSet<Integer> usedIndices = new HashSet<>();
        List apps = RIDE_APPS;
        int i = 0;
        // Exact pass: for example, if the table's first package is installed, its tuple is added
        // with the device's label and index 0 is marked used.
        for (Object obj : apps) {
            Tuple app = (Tuple) obj;
            String label = labels.get(app.first);
            if (label != null) {
                result.add(new RideOption((String) app.first, label));
                usedIndices.add(i);
            }
            i++;
        }
        // HashMap iteration order is unspecified, so when two unmatched apps fit the same entry,
        // which one is kept can vary between runs.
        Iterator<Map.Entry<String, String>> entries = labels.entrySet().iterator();
        entryLoop:
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            String packageName = entry.getKey();
            String label = entry.getValue();
            if (!result.isEmpty()) {
                Iterator<RideOption> added = result.iterator();
                while (added.hasNext()) {
                    if (EqualityUtil.areEqual(added.next().first, packageName)) {
                        continue entryLoop;
                    }
                }
            }
            // Lowercasing both sides with Locale.ROOT makes matching case-insensitive and
            // independent of the device locale; for example, a label T3出行 becomes t3出行 and
            // contains the keyword t3出行.
            String lowerLabel = label.toLowerCase(Locale.ROOT);
            Iterator appIterator = apps.iterator();
            int index = 0;
            // Finds the first known app whose keywords appear in the label, or -1.
            search:
            while (true) {
                if (appIterator.hasNext()) {
                    Iterable keywords = (Iterable) ((Tuple) appIterator.next()).second;
                    if (!(keywords instanceof Collection) || !((Collection) keywords).isEmpty()) {
                        Iterator keywordIterator = keywords.iterator();
                        while (keywordIterator.hasNext()) {
                            String lowerKeyword = ((String) keywordIterator.next()).toLowerCase(Locale.ROOT);
                            if (StringMatching.contains(lowerLabel, lowerKeyword)) {
                                break search;
                            }
                        }
                    }
                    // Index counts every entry, including ones with empty keyword lists, so it
                    // stays aligned with the indices used in the exact pass.
                    index++;
                } else {
                    index = -1;
                    break;
                }
            }
            // An entry already claimed by either pass blocks further packages, so a label match on
            // the entry of an exactly matched app adds nothing.
            if (index >= 0 && !usedIndices.contains(index)) {
                usedIndices.add(index);
                result.add(new RideOption(packageName, label));
            }
        }
        return result;
    }
}
