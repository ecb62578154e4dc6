package cn.belvovia.videoeditor;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(BelvoviaPlugin.class);
        super.onCreate(savedInstanceState);
    }

    /** The back button asks the plug-in, which closes at once or asks first. */
    @Override
    public void onBackPressed() {
        ((BelvoviaPlugin) getPlugin("Belvovia")).requestClose();
    }
}
