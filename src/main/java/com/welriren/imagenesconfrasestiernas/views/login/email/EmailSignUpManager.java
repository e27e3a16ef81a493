/*
 * Runs the email/password account creation as a chain of Parse callbacks, each step starting the
 * next. The steps are: look up the email, sign up the AppUser, load all Language entries and
 * choose one for the locale, call the createEmailProfile cloud function, then fetch the current
 * user again. Every outcome, success or failure, reaches the single SignUpListener exactly once.
 * The listener must therefore be set before start(). A "Login/NewUser/Email" tracking event is
 * sent only after the final fetch succeeds.
 */
package com.welriren.imagenesconfrasestiernas.views.login.email;

import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.welriren.imagenesconfrasestiernas.model.Language;
import com.welriren.imagenesconfrasestiernas.services.CloudFunctions;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SignUpCallback;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Years;

/**
 * Class that has all the logic necessary to register a new user using email/password
 */

public class EmailSignUpManager {

    /**
     * Receives the final result. On success e is null and user is the new account. For "already
     * exists", user is the existing record. On a language lookup failure, user is the new account.
     * In other failures, user is null.
     */
    public interface SignUpListener {
        public void onResult(AppUser user, ParseException e);
    }

    // Member vars
    private String email;
    private String name;
    private String gender;
    private Date birthday;
    private String password;
    private SignUpListener listener;

    public EmailSignUpManager(String email, String name, String gender, Date birthday, String password) {
        this.email = email;
        this.name = name;
        this.gender = gender;
        this.birthday = birthday;
        this.password = password;
    }

    /**
     * The only entry point. The fields come from the constructor, and the listener must already be
     * set.
     */
    public void start() {
        checkExistingUser();
    }

    public void setListener(SignUpListener listener) {
        this.listener = listener;
    }

    /**
     * Check if the user is already registered
     */
    private void checkExistingUser() {
        AppUser.getUserByEmail(email, new GetCallback<AppUser>() {
            @Override
            public void done(AppUser user, ParseException e) {
                onUserChecked(user, e);
            }

            public void onUserChecked(AppUser user, ParseException e) {
                // Any lookup error is treated the same as no match, so sign-up goes ahead. Only a
                // successful lookup that returns a user stops the chain.
                if (e != null || user == null) {
                    // User not found, proceed with account creation
                    createAccount();
                } else {
                    // User already exists, fail
                    e = new ParseException(4001, "User already exists");
                    // The code 4001 is built here, and EmailSignUpBasicActivity checks for it to
                    // show its "user already exists" message.
                    listener.onResult(user, e);
                }
            }
        });
    }

    /**
     * Create the new account using Sign Up
     */
    private void createAccount() {
        // Counts whole years between the birthday and now, rounding down. If the birthday is 13
        // years and one day ago, the result is 13; if it is one day short of 13 years, the result
        // is 12. This value is stored as the minimum of the age range.
        Years age = Years.yearsBetween(new DateTime(birthday), new DateTime());
        final AppUser user = new AppUser();
        user.setFirstName(name);
        user.setDisplayName(name);
        if (gender != null) {
            user.setGender(gender);
        }
        user.setBirthday(birthday);
        user.setAgeRangeMin(age.getYears());
        // The email serves as both username and email. The sign-in screen therefore logs in with
        // the email as username.
        user.setUsername(email);
        user.setPassword(password);
        user.setEmail(email);

        // After the account is created, the chain continues with language selection. If sign-up
        // fails, the listener gets a null user and the Parse error.
        user.signUpInBackground(new SignUpCallback() {
            @Override
            public void done(ParseException e) {
                if (e == null) {
                    // User created, look up the languages and find out if there's a matching one
                    Language.findAll(new Language.LanguageCallback() {
                        @Override
                        public void done(List<Language> languages, ParseException e) {
                            if (e == null) {
                                // Language.chooseForLocale picks from the full list. A null result
                                // ends the chain with a code 0 "Language not found" error, even
                                // though the account already exists.
                                Language language = Language.chooseForLocale(languages);
                                if (language != null) {
                                    finishSignUp(user, language);
                                } else {
                                    e = new ParseException(0, "Language not found");
                                    listener.onResult(null, e);
                                }
                            } else {
                                listener.onResult(user, e);
                            }
                        }
                    });
                } else {
                    // Return
                    listener.onResult(null, e);
                }
            }
        });
    }

    /**
     * Finish the sign up process by creating the email profile for the chosen language
     */
    private void finishSignUp(final AppUser user, Language language) {
        // Only the chosen language's object id is sent to the cloud function. The returned map is
        // not used.
        CloudFunctions.createEmailProfile(language.getObjectId(), new FunctionCallback<HashMap<String, String>>() {
            @Override
            public void done(HashMap<String, String> result, ParseException e) {
                onEmailProfileCreated(result, e);
            }

            public void onEmailProfileCreated(HashMap<String, String> result, ParseException e) {
                if (e == null) {
                    // Fetch again so we have the profile objects set
                    AppUser.getCurrent().fetchInBackground(new GetCallback<ParseObject>() {
                        // The current user is fetched again so that the profile objects added by
                        // the cloud function are present locally before success is reported.
                        @Override
                        public void done(ParseObject parseObject, ParseException e) {
                            // The listener is called before the tracking event, so the new user is
                            // reported even if tracking fails.
                            if (e == null) {
                                listener.onResult(user, e);
                                Application.getInstance().trackEventWithLabel("Login", "NewUser", "Email");
                            } else {
                                listener.onResult(null, e);
                            }
                        }
                    });
                } else {
                    listener.onResult(null, e);
                }
            }
        });
    }

}
