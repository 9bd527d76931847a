/*
 * Shows the Wi-Fi networks from the WifiManager's last scan results and returns the tapped
 * network's SSID and BSSID as the activity result. The adapter is built only while the field is
 * null, then attached to the list.
 */
package miveren.hlibs.android.dialog;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import miveren.hlibs.R;
import miveren.hlibs.android.activity.HActivity;
import miveren.hlibs.android.list.LazyCardViewAdapter;

import java.util.List;

public class WifiSelector extends HActivity {

    public LazyCardViewAdapter adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_wifi_list);
        RecyclerView rcvListWifi = findViewById(R.id.hn_rcvListWifi);
        rcvListWifi.setLayoutManager(new LinearLayoutManager(this));
        if (adapter == null) {
            // The Wi-Fi service is fetched from the application context rather than from the
            // activity.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

            List<ScanResult> results = wifiManager.getScanResults();
            // The adapter is raw-typed, so each item arrives as Object and is cast back to
            // ScanResult.
            adapter = new LazyCardViewAdapter(results, R.layout.hn_lazy_cardview, (convertView, i, obj) -> {
                ScanResult item = (ScanResult) obj;
                ((AppCompatTextView) convertView.findViewById(R.id.textView)).setText(item.SSID);
                ((AppCompatTextView) convertView.findViewById(R.id.textView1)).setText(item.BSSID);
                convertView.setOnClickListener(v -> {
                    Intent data = new Intent();
                    // Both values are read back from the row's text views, so they are the
                    // CharSequence texts shown, not fields of the ScanResult.
                    data.putExtra("_ssid", ((AppCompatTextView) v.findViewById(R.id.textView)).getText());
                    data.putExtra("_bssid", ((AppCompatTextView) v.findViewById(R.id.textView1)).getText());
                    setResult(Activity.RESULT_OK, data);
                    finish();
                });
            });
        }
        rcvListWifi.setAdapter(adapter);
    }
}
