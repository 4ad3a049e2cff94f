/*
 * Maps the app's channel string to a "decmm" value using an XML table in assets. On first use,
 * getDecmmChannel parses assets/channel.xml into ZChannel entries, one per channel element with
 * its mmchannel and decmm attributes. When the caller gives no channel string, one is built by
 * ccUtils.getMMSubChannel. That method joins the mm_prefix string resource with the text of the
 * channel element in mmiap.xml, read through the class loader and cached in a static field. The
 * first entry whose mmchannel occurs inside that string supplies the result, and an empty string
 * is returned when none does.
 */
package com.zm.ccupdate;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class EvleTixUpdateChannel {
    
    /**
     * Stays null when the context is null or channel.xml is empty or unreadable, so
     * getDecmmChannel tries loading again on each call in that case.
     */
    private ArrayList<ZChannel> mListChannel = null;
    
    /**
     * The context is not used here. Loading waits until the first lookup.
     */
    public EvleTixUpdateChannel(Context context){
    }
    
    private void loadConf(Context context){
        if(context == null){
            return;
        }
        // Lines are joined without separators, which still parses as XML.
        String res = ccUtils.getAssetsResContent(context, "channel.xml");
        if(!TextUtils.isEmpty(res)){
            mListChannel = new ArrayList<ZChannel>();
            try {
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // Android's default charset is UTF-8, which matches the encoding given to the
                // parser.
                byte[] source = res.getBytes();
                InputStream input = new ByteArrayInputStream(source);
                parser.setInput(input, "utf-8");
                int event = parser.getEventType();
                while(event != XmlPullParser.END_DOCUMENT){
                    switch(event){
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        // Each channel element becomes one entry. An absent attribute leaves the
                        // field as "" because the setters skip null.
                        if("channel".equals(name)){
                            
                            ZChannel tg = new ZChannel();
                            
                            tg.setMMChannel(parser.getAttributeValue(null,"mmchannel"));
                            tg.setDecmmChannel(parser.getAttributeValue(null,"decmm"));
                            
                            if(mListChannel != null){
                                mListChannel.add(tg);
                            }
                        }
                        break;
                    default:
                        break;
                    }
                    event = parser.next(); 
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            if(mListChannel != null){
                Log.i("mmx", "init channels:"+mListChannel.size());
            }
        }
    }
    
    /**
     * Example: with an entry mmchannel "0001", decmm "X" and zmmChannel "ab0001", the contains
     * test matches and "X" is returned. With no match the result is "".
     */
    public String getDecmmChannel(Context context,String zmmChannel){
        String channel = "";
        if(mListChannel == null){
            loadConf(context);
        }
        if(TextUtils.isEmpty(zmmChannel)){
            zmmChannel = ccUtils.getMMSubChannel(context);
        }
        if(mListChannel != null){
            for(ZChannel tg : mListChannel){
                if(tg != null){
                    
                    String mID = tg.getMMChannel();
                    
                    // Matching uses contains rather than equals, so entry order in channel.xml
                    // matters: the first entry found inside the string wins.
                    if (!TextUtils.isEmpty(zmmChannel) && !TextUtils.isEmpty(mID) && zmmChannel.contains(mID)) {
                        channel = tg.getDecmmChannel();
                        break;
                    }
                }
            }
        }
        Log.i("mmx", "find decmm:"+channel+"  zmm:" + zmmChannel);
        return channel;
    }

    /**
     * Every field starts as "" and each setter ignores null or empty input, so the getters never
     * return null. loadConf never sets the name.
     */
    public class ZChannel{
        private String mDecmmChannel = "";
        private String mMMChannel = "";
        private String mName = "";
        public String getDecmmChannel() {
            return mDecmmChannel;
        }
        public String getMMChannel() {
            return mMMChannel;
        }
        public String getName() {
            return mName;
        }
        public void setDecmmChannel(String mDecmmChannel) {
            if(!TextUtils.isEmpty(mDecmmChannel)){
                this.mDecmmChannel = mDecmmChannel;
            }
        }
        public void setMMChannel(String mMMChannel) {
            if(!TextUtils.isEmpty(mMMChannel)){
                this.mMMChannel = mMMChannel;
            }
        }
        public void setName(String mName) {
            if(!TextUtils.isEmpty(mName)){
                this.mName = mName;
            }
        }
    }
    
    public static class ccUtils{
        /**
         * Static cache shared by all callers. Once it is non-empty, mmiap.xml is not read again.
         */
        private static String mMMChannelID = "";
        private static final String CHANNEL_FILE = "mmiap.xml";
        
        /**
         * Returns "" when the resource is absent or parsing fails. A null context returns whatever
         * is already cached.
         */
        private static String LoadChannelID(Context context){
            
            if(TextUtils.isEmpty(mMMChannelID) && context != null){
                String rContent = getResContent(context, CHANNEL_FILE);
                if(TextUtils.isEmpty(rContent)){
                    return "";
                }
                else{
                    try {
                        XmlPullParser parser = XmlPullParserFactory.newInstance()
                                .newPullParser();
                        byte[] source = rContent.getBytes();
                        InputStream input = new ByteArrayInputStream(source);
                        parser.setInput(input, "utf-8");
                        int event = parser.getEventType();
                        while(event != XmlPullParser.END_DOCUMENT){
                            switch(event){
                            case XmlPullParser.START_TAG:
                                String name = parser.getName();
                                if("channel".equals(name)){
                                    // nextText reads the element's text and leaves the parser on
                                    // its end tag. A later channel element overwrites this value,
                                    // so the last one wins.
                                    mMMChannelID = parser.nextText();
                                }
                                break;
                            default:
                                break;
                            }
                            event = parser.next(); 
                        }
                    } catch (XmlPullParserException e) {
                        mMMChannelID = "";
                        e.printStackTrace();
                    } catch (IOException e) {
                        mMMChannelID = "";
                        e.printStackTrace();
                    }
                }
            }
            return mMMChannelID;
        }
        
        /**
         * Returns "" when the context or its assets are null, and null when the file cannot be
         * opened or a read fails.
         */
        public static String getAssetsResContent(Context context,String res){
            String content = null;
            if(context != null && context.getAssets() != null){
                InputStream iStream = null;
                try {
                    iStream = context.getAssets().open(res);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                if(iStream != null){
                    StringBuilder sb = new StringBuilder();
                    BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
                    try {
                        while(br.ready()){
                            sb.append(br.readLine());
                        }
                        br.close();
                    } catch (IOException e) {
                        return content;
                    }
                    content = sb.toString();
                }
            }
            else{
                content = "";
            }
            return content;
        }
        
        /**
         * Looks up the string resource named mm_prefix by name at runtime. getIdentifier returns 0
         * when it is absent, which gives "".
         */
        private static String getMMPrefix(Context context){
            if(context == null){
                return "";
            }
            else{
                Resources res = context.getResources();
                
                if (res == null) {
                    return "";
                } else {
                    int strID = res.getIdentifier("mm_prefix", "string", context.getPackageName());
                    
                    return strID > 0 ? res.getString(strID) : "";
                }
            }
        }
        
        /**
         * Example: prefix "P" and channel "123" give "P123". Either part may be "", and the result
         * then contains only the other part.
         */
        public static String getMMSubChannel(Context context){
            String prefix = getMMPrefix(context);
            String mdid = LoadChannelID(context);
            return prefix + mdid;   
        }
        
        /**
         * Reads from the classpath through the context's class loader, not from assets, and
         * returns null when the resource is not found. The context must be non-null.
         */
        private static String getResContent(Context context,String res){
            String rContent = null;
            InputStream iStream = context.getClass().getClassLoader()
                    .getResourceAsStream(res);
            if(iStream != null){
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        iStream));
                try {
                    while(br.ready()){
                        sb.append(br.readLine());
                    }
                    br.close();
                } catch (IOException e) {
                    return rContent;
                }
                rContent = sb.toString();
            }
            return rContent;
        }
    }
    
}
