/*
 * Android activity that hosts the Flutter UI, inheriting every behavior from
 * FlutterFragmentActivity unchanged.
 */
package kg.megavents.gps_tabel

import io.flutter.embedding.android.FlutterFragmentActivity

class MainActivity: FlutterFragmentActivity() {
}
