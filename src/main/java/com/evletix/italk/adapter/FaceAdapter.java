/*
 * Shows a grid of emoji items, each with an image and a label taken from its key. A built-in face
 * (type 0 with a key) uses a drawable named after its value plus "_p" when one exists. Any other
 * face, or a built-in one with no matching drawable, decodes its value as an image file path.
 */
package com.evletix.italk.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evletix.italk.util.CollectionUtil;
import com.evletix.italk.talk.FaceItem;
import com.elnolin.italk.R;

import java.util.List;

public final class FaceAdapter extends BaseAdapter {

    private Context context = null;
    private List<FaceItem> faces = null;
    public FaceAdapter(Context context,List<FaceItem> faces){
        this.context = context;
        this.faces = faces;
    }

    @Override
    public int getCount() {
        // faces must be non-null.
        return faces.size();
    }

    @Override
    public Object getItem(int i) {
        return faces.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        FaceItem faceItem = faces.get(i);

        View item = convertView;
        if(item==null) {
            item = LayoutInflater.from(context).inflate(R.layout.item_face, null);
        }
        ImageView faceImg = item.findViewById(R.id.iv_face);
        int id = 0;
        // 内置表情优先使用 drawable 资源
        if(faceItem.type == 0&&faceItem.key!=null){
            final String pre = "_p";
            // For example, a value of "smile" looks up the drawable "smile_p" in this package.
            String idName = faceItem.value+pre;
            int flag = context.getResources().getIdentifier(idName,"drawable",context.getPackageName());
            // getIdentifier returns 0 when no such drawable exists, so id stays 0 and the value is
            // decoded as a file.
            if(flag>0){
                id=flag;
            }
        }
        if(id>0){
            faceImg.setImageResource(id);
        }else {
            // BitmapFactory.decodeFile returns null if the path cannot be decoded, which leaves
            // the image empty.
            faceImg.setImageBitmap(BitmapFactory.decodeFile(faceItem.value));
        }
        TextView faceName = item.findViewById(R.id.tv_mark_name);
        faceName.setText(CollectionUtil.getDisplayText(faceItem.key));
        return item;
    }
}
