package ru.draralix.common;

import android.os.Handler;
import android.os.Message;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ru.draralix.entities.TTEntity;

/**
 * Handler that turns connection messages into callback calls; the callback runs on the thread
 * whose looper this handler was created on.
 */
public class CommonHandler extends Handler {
    public interface CommonHandlerCallback {
        void handlerError (Exception e);
        void handlerCompleted(ArrayList<TTEntity> ent);
    }
    private CommonHandlerCallback commonHandlerCallback;
    private final Type obj;
    public CommonHandler(Type obj, CommonHandlerCallback commonHandlerCallback){
        super();
        this.commonHandlerCallback = commonHandlerCallback;
        this.obj = obj;
    }

    /**
     * Builds an entity of the class given by obj, e.g. "class ru.draralix.entities.TTAlbum"
     * becomes the name "ru.draralix.entities.TTAlbum" for Class.forName.
     */
    public TTEntity createEntity(JSONObject jsonObject){
        Class<?> clazz;
        TTEntity ent = null;
        try {
            clazz = Class.forName(obj.toString().replaceAll("class ", ""));
            // The class needs a public no-argument constructor; on any failure an
            // IllegalStateException is thrown.
            ent = (TTEntity)clazz.newInstance();
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        TTEntity.fromJSON(jsonObject, ent);
        return ent;
    }
    public void handleMessage(Message msg) {
        // What 6 carries an entity list, what 2 the server's JSON (one entity or an array of
        // them), what 1 means the connection failed; other codes are ignored.
        if (msg.what == 2){
            if (msg.obj != null && msg.obj.toString().length() > 0){
                ArrayList<TTEntity> result = new ArrayList<TTEntity>();
                try {
                    Object json = new JSONTokener(msg.obj.toString()).nextValue();
                    JSONArray array = json instanceof JSONArray ? (JSONArray) json : new JSONArray().put(json);
                    for (int i = 0; i < array.length(); i++)
                        result.add(createEntity(array.getJSONObject(i)));
                    commonHandlerCallback.handlerCompleted(result);
                } catch (JSONException e) {
                    commonHandlerCallback.handlerError(e);
                } catch (IllegalStateException e) {
                    commonHandlerCallback.handlerError(e);
                }
            }
        }else if (msg.what == 6){
            commonHandlerCallback.handlerCompleted((ArrayList<TTEntity>)msg.obj);
        }else if (msg.what == 1){
            commonHandlerCallback.handlerError(new Exception("Connection failed"));
        }
    }

}
