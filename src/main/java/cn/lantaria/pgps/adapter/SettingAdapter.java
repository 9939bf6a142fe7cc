package cn.lantaria.pgps.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.selvanor.lantaria.pgps.main.R;

import java.util.List;
import java.util.Map;

/**
 * Adapter for setting rows held as maps. Every row must have non-null "setItemTitle" and
 * "setItemContent" values, because both are rendered with toString().
 */
public class SettingAdapter extends BaseAdapter {

    private List<? extends Map<String, ?>> data;
    private LayoutInflater layoutInflater;
    private View convertView = null;

    public SettingAdapter(Context context, List<? extends Map<String, ?>> data) {
        super();
        this.data = data;
        layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View recycledView, ViewGroup parent) {
        // A fresh row is inflated on every call, so the visibility and enabled state set below
        // never carry over from another position.
        convertView = layoutInflater.inflate(R.layout.setting_list_item, null);
        TextView setItemTitle = (TextView) convertView.findViewById(R.id.setItemTitle);
        TextView setItemContent = (TextView) convertView.findViewById(R.id.setItemContent);
        CheckBox setItemCheck = (CheckBox) convertView.findViewById(R.id.setItemCheck);
        ImageView setItemSelect = (ImageView) convertView.findViewById(R.id.setItemSelect);

        @SuppressWarnings("unchecked")
        Map<String, Object> maplist = (Map<String, Object>) data.get(position);

        setItemTitle.setText(maplist.get("setItemTitle").toString());
        setItemContent.setText(maplist.get("setItemContent").toString());

        // A missing "setItemCheck" hides the checkbox. When it is present it must be a Boolean.
        if (maplist.get("setItemCheck") == null) {
            setItemCheck.setVisibility(View.GONE);
        } else {
            setItemCheck.setChecked((Boolean) maplist.get("setItemCheck"));

            // "pmsPowerBoot" takes precedence over "pmsNohup". When both are absent the row keeps
            // the enabled state it was inflated with.
            if (maplist.get("pmsPowerBoot") != null) {
                Boolean pmsPowerBoot = (Boolean) maplist.get("pmsPowerBoot");
                convertView.setEnabled(pmsPowerBoot);
            } else if (maplist.get("pmsNohup") != null) {
                Boolean pmsNohup = (Boolean) maplist.get("pmsNohup");
                convertView.setEnabled(pmsNohup);
            }
        }

        // The select image is only ever hidden here. Rows that have the key show it because every
        // row is newly inflated.
        if (maplist.get("setItemSelect") == null) {
            setItemSelect.setVisibility(View.GONE);
        }

        return convertView;
    }

}
