/*
 * Maps a chat user to a row of the ActiveAndroid "User" table, which this code looks up by
 * clientId, and builds users from a server JSON object. Friend rows link a userClientId to a
 * targetClientId with an isMutual flag. friends() and isFriend() read only the mutual rows whose
 * userClientId is this user's clientId. update() merges this object into any stored row with the
 * same clientId, so callers should go on with the instance it returns.
 */
package com.obnovan.mouse.im.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "User")
public class User extends Model implements Serializable{
    @Column(name = "userId")
    public String userId;
    @Column(name = "clientId")
    public String clientId;
    @Column(name = "userName")
    public String userName;
    @Column(name = "userPhotoUrl")
    public String userPhotoUrl;
    @Column(name = "signature")
    public String signature;
    @Column(name = "nickname")
    public String nickname;
    @Column(name = "gender")
    public String gender;

    public User(){
        super();
    }
    /**
     * Any field that parseJSON cannot read stays null.
     */
    public User(JSONObject object){
        super();
        parseJSON(object);
    }


    /**
     * The Friend row is one-way: it goes from this user's clientId to targetClientId, and no
     * reverse row is built here.
     */
    public void addFriend(String  targetClientId,boolean areFriends){
        Friend friend=new Friend();
        friend.userClientId=this.clientId;
        friend.targetClientId=targetClientId;
        friend.isMutual=areFriends;
        friend.update();
    }

    /**
     * Matches the row by the two given ids, not by this user's clientId, and does nothing when no
     * row matches.
     */
    public void removeFriend(String clientId,String targetClientId){
        Friend friend=new Select().from(Friend.class).where("userClientId = ? and targetClientId = ?", clientId, targetClientId).executeSingle();
        if(friend!=null){
            friend.delete();
        }
    }

    /**
     * Runs one User lookup for each mutual Friend row. executeSingle gives null when no User has
     * that clientId, so the list can hold null entries.
     */
    public List<User> friends(){
        List<User> friends=new ArrayList<User>();
        List<Friend> friendList=new Select().from(Friend.class).where("userClientId = ? and isMutual = 1", this.clientId).execute();
        for(Friend friend:friendList) {
            friends.add(new Select().from(User.class).where("clientId = ?", friend.targetClientId).executeSingle());
        }
        return friends;
    }

    public boolean isFriend(String userClientId){
       return new Select().from(Friend.class).where("userClientId = ? and targetClientId = ? and isMutual = 1", this.clientId, userClientId).execute().size()>0;
    }

    /**
     * When a stored row has this clientId, only the non-null fields of this object overwrite it,
     * so a null never erases a stored value; when there is no such row, this object itself is
     * saved. Example: stored nickname "a", this nickname null and this gender "m" leave the row
     * with "a" and "m".
     */
    public User update(){
        User user=new Select().from(User.class)
                .where("clientId = ? ", clientId)
                .executeSingle();
        if(user==null){
            user=this;
        }else {
            if(userId!=null)
            {
                user.userId = userId;
            }
            if(clientId!=null){
                user.clientId=clientId;
            }
            if(userName!=null){
                user.userName=userName;
            }
            if(userPhotoUrl!=null){
                user.userPhotoUrl=userPhotoUrl;
            }
            if(nickname!=null){
                user.nickname=nickname;
            }
            if(signature!=null){
                user.signature=signature;
            }
            if(gender!=null){
                user.gender=gender;
            }
        }
        user.save();
        return user;
    }


    /**
     * Returns true only when a stored row exists, its userId and userName equal this object's, and
     * both photo URLs are null; a photo URL on either side gives false.
     */
    public boolean same(){
        User user=new Select().from(User.class)
                .where("clientId = ? ", clientId)
                .executeSingle();
        if(user!=null&&user.userName!=null&&user.userId!=null&&user.userId.equals(this.userId)&&user.userName.equals(this.userName))
        {
            if(user.userPhotoUrl==null&&this.userPhotoUrl==null){
                return true;
            }else {
                return false;
            }
        }
        return false;
    }

    public User getFromTable() {
        return new Select().from(User.class)
                .where("clientId = ? ", clientId)
                .executeSingle();
    }

    /**
     * getString and getJSONObject throw on a missing key, and the catch ends parsing there. Fields
     * read before that key keep their new values and later fields keep their old ones. Example:
     * without "gender", clientId, userId and perhaps userName are set, but nickname, the photo URL
     * and signature are not. Only extUserId and firstName are checked first, so when either is
     * absent only that one field is skipped.
     */
    public void parseJSON(JSONObject object) {
        try {
            clientId = object.getString("clientId");
            userId = object.getString("id");
            if (object.has("extUserId")) {
                userName = object.getString("extUserId");
            }
            gender = object.getString("gender");
            if (object.has("firstName")) {
                nickname = object.getString("firstName");
            }
            userPhotoUrl = object.getJSONObject("properties").getString("image");
            signature = object.getJSONObject("properties").getString("signature");
        }catch(JSONException e){

            e.printStackTrace();

        }
    }

    @Override
    public String toString() {
        return "User{" +
                "userId='" + userId + '\'' +
                ", clientId='" + clientId + '\'' +
                ", userName='" + userName + '\'' +
                ", userPhotoUrl='" + userPhotoUrl + '\'' +
                ", signature='" + signature + '\'' +
                ", nickname='" + nickname + '\'' +
                ", gender='" + gender + '\'' +
                '}';
    }
}
