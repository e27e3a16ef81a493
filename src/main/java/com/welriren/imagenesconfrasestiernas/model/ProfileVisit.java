/*
 * Records that the current user viewed another user's profile, in the ProfileVisited class.
 * recordVisit stages both users and a private ACL from AppUser.privateAcl, and saving is left to
 * the caller.
 */
package com.welriren.imagenesconfrasestiernas.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("ProfileVisited")
public class ProfileVisit extends ParseObject {
    public ProfileVisit(){
        super();
    }

    public void recordVisit(AppUser target){
        setUser(AppUser.getCurrent());
        setTarget(target);
        setACL(AppUser.privateAcl());
    }

    private void setUser(AppUser user){
        put("user", user);
    }

    private void setTarget(AppUser target){
        put("target", target);
    }
}
