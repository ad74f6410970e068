/*
 * Receives one replayed activity result: request code, result code, data.
 */
package ui;

import android.content.Intent;

public interface ResultListener {

    void onActivityResult2(int requestCode, int resultCode, Intent data);
}
