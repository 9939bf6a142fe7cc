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
    private View rowView = null;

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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so the visibility and enabled state set below
        // never carry over from another position.
        rowView = layoutInflater.inflate(R.layout.setting_list_item, null);
        TextView setItemTitle = (TextView) rowView.findViewById(R.id.setItemTitle);
        TextView setItemContent = (TextView) rowView.findViewById(R.id.setItemContent);
        CheckBox setItemCheck = (CheckBox) rowView.findViewById(R.id.setItemCheck);
        ImageView setItemSelect = (ImageView) rowView.findViewById(R.id.setItemSelect);

        @SuppressWarnings("unchecked")
        Map<String, Object> item = (Map<String, Object>) data.get(position);

        setItemTitle.setText(item.get("setItemTitle").toString());
        setItemContent.setText(item.get("setItemContent").toString());

        // A missing "setItemCheck" hides the checkbox. When it is present it must be a Boolean.
        if (item.get("setItemCheck") == null) {
            setItemCheck.setVisibility(View.GONE);
        } else {
            setItemCheck.setChecked((Boolean) item.get("setItemCheck"));

            // "pmsPowerBoot" takes precedence over "pmsNohup". When both are absent the row keeps
            // the enabled state it was inflated with.
            if (item.get("pmsPowerBoot") != null) {
                Boolean pmsPowerBoot = (Boolean) item.get("pmsPowerBoot");
                rowView.setEnabled(pmsPowerBoot);
            } else if (item.get("pmsNohup") != null) {
                Boolean pmsNohup = (Boolean) item.get("pmsNohup");
                rowView.setEnabled(pmsNohup);
            }
        }

        // The select image is only ever hidden here. Rows that have the key show it because every
        // row is newly inflated.
        if (item.get("setItemSelect") == null) {
            setItemSelect.setVisibility(View.GONE);
        }

        return rowView;
    }

}
