/*
 * Shows the sign detail layout, binds its back button through xUtils injection and returns to the
 * previous screen when it is tapped. Unlike the other screens it does not register with
 * MyApplication's activity list.
 */
package cn.lantaria.pgps.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.selvanor.lantaria.pgps.main.R;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

public class SignDetailActivity extends Activity {
    @ViewInject(R.id.backbth)
    public Button backbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_detail_activity);
        ViewUtils.inject(this);


    }
    @OnClick(R.id.backbth)
    public void onBack(View view){
        onBackPressed();
    }

}
