/*
 * Builds a Follower record that links the current user to the followed user with a public ACL;
 * follow only stages the fields and leaves saving to the caller.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Follower")
public class Follow extends ParseObject {
    public Follow(){
        super();
    }

    public void follow(AppUser user){
        setUser(AppUser.getCurrent());
        setTarget(user);
        setACL(AppUser.publicAcl());
    }

    private void setTarget(AppUser target){
        put("target", target);
    }

    private void setUser(AppUser user){
        put("user", user);
    }
}
