/*
 * Sends point-exchange and point-query requests to port 3322 of the configured server host and
 * turns the JSON replies into result objects. Each public call puts the same seven fields into two
 * places. A map is passed to StringSort.getSign, and a JSON object receives that sign as an extra
 * field. The JSON text is Base64-encoded, posted with MZHttpUtils.httpPost, and the reply is
 * handed to a private parser that returns null when parsing fails.
 */
package com.evletix.sdk.jifen;

import android.util.Log;

import com.evletix.sdk.Base64;
import com.evletix.sdk.MZHttpUtils;
import com.evletix.sdk.PayParams;
import com.evletix.sdk.StringSort;
import com.evletix.italk.util.AppConfig;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 积分兑换
 */
public class  JifenCharge{

    /**
     * Built when the instance is created, so the single cached instance keeps whatever
     * AppConfig.serverHost held at that moment.
     */
    private final String API = "http://" + AppConfig.serverHost + ":3322";
    public final static String exchange = "/sdkreward/exchange";
    public static String query =  "/sdkreward/query";
    public static String add = "/sdkreward/add";

    public static JifenCharge mInstance = null;

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static JifenCharge getIntance(){
        if(mInstance == null){
            mInstance = new JifenCharge();
        }
        return mInstance;
    }

    /**
     * Requires an int "result" and treats "tip" as optional, defaulting to an empty string; any
     * exception while parsing yields null.
     */
    private JfExchangeResult parseExchangeResult(String result){
        JfExchangeResult exchangeResult =null;
        try {
            JSONObject object = new JSONObject(result);
            int type = object.getInt("result");
            String tip = "";
            if(object.has("tip")){
                tip = object.getString("tip");
            }
            exchangeResult = new JfExchangeResult(type,tip );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return exchangeResult;
    }

    /**
     * All four keys must be present. The reply's "result" value becomes JifenInfo's isSupport, and
     * any exception yields null.
     */
    private JifenInfo parseQueryResult(String result){
        JifenInfo  jakpt  = null;
        try {
            JSONObject object = new JSONObject(result);
            int creditnum = object.getInt("creditnum");
            String exkey = object.getString("exkey");
            String template = object.getString("template");
            int isSupport_jakpt_feelist = object.getInt("result");
            jakpt = new JifenInfo(creditnum , exkey , template ,isSupport_jakpt_feelist );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jakpt;
    }

    /**
     * Signs with the exkey passed in by the caller; a JSONException while building the request
     * leaves the result null.
     */
    public JfExchangeResult excharge(PayParams params , String exkey){
        JfExchangeResult result = null;
        try{
            Map<String, String> mp = new HashMap<String, String>();
            mp.put("version", "1.0");
            mp.put("orderid", params.getOrderID());
            mp.put("appid", String.valueOf(params.getAppid()));
            mp.put("userid", params.getRoleId());
            mp.put("feeid", params.getProductId());
            // The price is scaled by 100 and given two decimals, so 6 becomes "600.00", while 0
            // becomes ".00" because "#" prints no leading zero.
            mp.put("fee", new DecimalFormat("#.00").format(params.getPrice()*100));
            mp.put("channel", params.getChannel());

            // These values must match the map field for field, because the sign is computed over
            // the map but the server receives this JSON.
            JSONObject parame = new JSONObject();
            parame.put("version", "1.0");
            parame.put("orderid", params.getOrderID());
            parame.put("appid", String.valueOf(params.getAppid()));
            parame.put("userid", params.getRoleId());
            parame.put("feeid", params.getProductId());
            parame.put("fee", new DecimalFormat("#.00").format(params.getPrice()*100));
            parame.put("channel", params.getChannel());
            // The sign covers only the seven map entries and is added to the JSON afterwards, so
            // it never signs itself.
            String sign = StringSort.getSign(mp, exkey);
            parame.put("sign", sign);
            Log.d("jifen", "excharge:" + parame.toString());
            // getBytes() uses the platform default charset to produce the bytes that are
            // Base64-encoded.
            String data = Base64.encode(parame.toString().getBytes());
            String exchargeResult = MZHttpUtils.httpPost(API + exchange, data);
            Log.d("jifen","exchargeResult:"+ exchargeResult);
            result  = parseExchangeResult(exchargeResult);
        } catch (JSONException e) {
            e.printStackTrace();
            Log.d("aee", "exchange end"+ e.toString());
        }
        return result;
    }
    /**
     * Builds the same fields as excharge but signs them with a fixed string instead of a
     * caller-supplied key.
     */
    public JifenInfo getQuery(PayParams params){
        JifenInfo result = null;
        try{
            Map<String, String> mp = new HashMap<String, String>();
            mp.put("version", "1.0");
            mp.put("orderid", params.getOrderID());
            mp.put("appid", String.valueOf(params.getAppid()));
            mp.put("userid", params.getRoleId());
            mp.put("feeid", params.getProductId());
            mp.put("fee", new DecimalFormat("#.00").format(params.getPrice()*100));
            mp.put("channel", params.getChannel());
            JSONObject parame = new JSONObject();
            parame.put("version", "1.0");
            parame.put("orderid", params.getOrderID());
            parame.put("appid", String.valueOf(params.getAppid()));
            parame.put("userid", params.getRoleId());
            parame.put("feeid", params.getProductId());
            parame.put("fee", new DecimalFormat("#.00").format(params.getPrice() * 100));
            parame.put("channel", params.getChannel());
            String s = StringSort.getSign(mp, "YOUR_SIGN_KEY");
            parame.put("sign", s);
            Log.d("jifen", "getQuery:" + parame.toString());
            String data = Base64.encode(parame.toString().getBytes());
            String queryResult = MZHttpUtils.httpPost(API + query, data);
            Log.d("jifen", "queryResult:" + queryResult);
            result = parseQueryResult(queryResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
