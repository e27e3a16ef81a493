/*
 * Collects email, name, birthday and password for a new account, with the gender passed in through
 * the "gender" intent extra. Text watchers re-validate email, name and password on every edit. A
 * date picker limited to between 80 and 13 years ago fills the birthday field and the birthday
 * Date. The create button validates all four fields and then runs EmailSignUpManager. If the
 * account is created, it logs in with the new username and the same password, saves the
 * installation and opens the news feed. Errors show a snackbar, with a separate message for an
 * account that already exists.
 */
package com.welriren.imagenesconfrasestiernas.views.login.email;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.codetroopers.betterpickers.calendardatepicker.MonthAdapter;
import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.Application;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;
import com.welriren.imagenesconfrasestiernas.base.DateUtils;
import com.welriren.imagenesconfrasestiernas.libs.AccountUtils;
import com.welriren.imagenesconfrasestiernas.model.AppUser;
import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

import java.util.Calendar;
import java.util.Date;

import org.joda.time.LocalDate;

/**
 * Screen for registering a new user
 */

public class EmailSignUpBasicActivity extends BaseActivity {

    /**
     * Stores the gender under the "gender" extra, which onCreate reads back.
     * EmailSignUpGenderActivity passes "male" or "female". If it is missing, the read returns null
     * and the manager then skips setting a gender.
     */
    public static void start(BaseActivity baseActivity, String gender) {
        Intent intent = new Intent(baseActivity, EmailSignUpBasicActivity.class);
        intent.putExtra("gender", gender);
        baseActivity.startActivity(intent);
    }

    // UI
    private AppCompatEditText emailEditText;
    private TextInputLayout emailLayout;
    private AppCompatEditText nameEditText;
    private TextInputLayout nameLayout;
    private AppCompatEditText birthdayEditText;
    private TextInputLayout birthdayLayout;
    private AppCompatEditText passwordEditText;
    private TextInputLayout passwordLayout;
    private RelativeLayout createAccountLayout;
    private CoordinatorLayout coordinatorLayout;
    private LinearLayout backArrowLayout;
    private ProgressBar progressBar;

    // Member vars
    private String gender;
    /**
     * Set only by the date picker callback, together with the birthday text. It stays null until a
     * date is picked and is then passed to EmailSignUpManager.
     */
    private Date birthday;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_sign_up_basic);

        // Load ads
        getAdsHelper().setUpAds();
        getAdsHelper().loadAds();

        // Get references to views
        coordinatorLayout = (CoordinatorLayout)findViewById(R.id.coordinator_layout);
        backArrowLayout = (LinearLayout) findViewById(R.id.back_arrow_linear_layout);
        emailEditText = (AppCompatEditText)findViewById(R.id.email_edit_text);
        emailLayout = (TextInputLayout)findViewById(R.id.email_text_input_layout);
        nameEditText = (AppCompatEditText)findViewById(R.id.name_edit_text);
        nameLayout = (TextInputLayout)findViewById(R.id.name_text_input_layout);
        birthdayEditText = (AppCompatEditText)findViewById(R.id.birthday_edit_text);
        birthdayLayout = (TextInputLayout)findViewById(R.id.birthday_text_input_layout);
        passwordEditText = (AppCompatEditText)findViewById(R.id.password_edit_text);
        passwordLayout = (TextInputLayout)findViewById(R.id.password_text_input_layout);
        createAccountLayout = (RelativeLayout)findViewById(R.id.create_account_relative_layout);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);

        // Prepare gender
        gender = getIntent().getStringExtra("gender");

        // Get account email and set it in the edit text
        emailEditText.setText(AccountUtils.getAccountEmail());

        // Back arrow click listener
        backArrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().onBackPressed();
            }
        });

        // Prepare birthday
        // Calendar months start at 0 and joda-time months at 1, hence the - 1.
        LocalDate todayLocalDate = LocalDate.now();
        // The picker opens at the day exactly 13 years ago, which is also the latest date it
        // allows.
        final LocalDate defaultDate = LocalDate.now().minusYears(13);
        // Joda months run from 1 to 12 and CalendarDay expects 0 to 11, so joda month 1 becomes 0.
        // The earliest allowed birthday is 80 years before today.
        final MonthAdapter.CalendarDay minDate = new MonthAdapter.CalendarDay(todayLocalDate.getYear() - 80, todayLocalDate.getMonthOfYear() - 1, todayLocalDate.getDayOfMonth());
        // The latest allowed birthday is 13 years before today, which keeps every pickable age at
        // 13 or more.
        final MonthAdapter.CalendarDay maxDate = new MonthAdapter.CalendarDay(todayLocalDate.getYear() - 13, todayLocalDate.getMonthOfYear() - 1, todayLocalDate.getDayOfMonth());
        birthdayEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new dialog is built on every tap, so the bounds and the starting date are
                // applied fresh each time.
                DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                        Calendar calendar = Calendar.getInstance();
                        // The Calendar starts at the current time and only year, month and day are
                        // replaced, so the stored Date keeps the time of day of the pick.
                        calendar.set(year, month, day);
                        String formattedDate = DateUtils.formatDate(calendar.getTime(),
                                "dd/MM/yyyy");
                        // Set value into the edit text
                        birthdayEditText.setText(formattedDate);
                        // The displayed text and the birthday field are set together.
                        // isBirthdayValid checks only the text, and relies on this pairing for the
                        // Date to be non-null.
                        birthday = calendar.getTime();
                    }
                }, defaultDate.getYear(), defaultDate.getMonthOfYear() - 1, defaultDate.getDayOfMonth());
                datePickerDialog.getDatePicker().setMinDate(minDate.getDateInMillis());
                datePickerDialog.getDatePicker().setMaxDate(maxDate.getDateInMillis());
                // If a birthday was already picked, the dialog reopens on that date instead of the
                // default 13 years ago.
                if (birthday != null) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(birthday);
                    datePickerDialog.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                }
                datePickerDialog.show();
            }
        });

        // Set up text watchers
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Validation runs after each edit, so the error appears or clears live while typing.
            // The birthday field has no watcher and is checked only on submit.
            @Override
            public void afterTextChanged(Editable editable) {
                isEmailValid();
            }
        });
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                isNameValid();
            }
        });
        passwordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                isPasswordValid();
            }
        });

        // Prepare create account button
        createAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The && short-circuits in the order email, name, birthday, password. Only the
                // first failing field gets its error marked on that click.
                if (isEmailValid() && isNameValid() && isBirthdayValid() && isPasswordValid()) {
                    // Disable button
                    createAccountLayout.setClickable(false);
                    progressBar.setVisibility(View.VISIBLE);
                    String email = emailEditText.getText().toString().trim();
                    String name = nameEditText.getText().toString().trim();
                    // The password is final because the nested login callback needs it to sign in
                    // right after the account is created.
                    final String password = passwordEditText.getText().toString().trim();
                    EmailSignUpManager emailSignUpManager = new EmailSignUpManager(email,
                            name, gender, birthday, password);
                    // The listener is set before start() because the manager calls it on every
                    // outcome without checking for null.
                    emailSignUpManager.setListener(new EmailSignUpManager.SignUpListener() {
                        @Override
                        public void onResult(AppUser user, ParseException e) {
                            if (e == null) {
                                // User created, log in
                                ParseUser.logInInBackground(user.getUsername(), password, new LogInCallback() {
                                    @Override
                                    public void done(ParseUser parseUser, ParseException e) {
                                        if (e == null) {
                                            // User logged in, save the installation
                                            ((AppUser)parseUser).saveInstallation();
                                            // Redirect the user to the news feed
                                            Application.startNewsFeed(getActivity());
                                            createAccountLayout.setClickable(true);
                                            progressBar.setVisibility(View.INVISIBLE);
                                            finish();
                                        } else {
                                            // This snackbar is anchored to the coordinator layout,
                                            // unlike the sign-in screen, which passes null.
                                            getActivity().showSnackbar(coordinatorLayout,
                                                    getString(R.string.login_no_success), true);
                                            createAccountLayout.setClickable(true);
                                            progressBar.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            } else {
                                // EmailSignUpManager builds an error with code 4001 when an
                                // account with this email already exists. Every other error code
                                // gets the generic login failure message.
                                if (e.getCode() == 4001) {
                                    // Show message
                                    getActivity().showSnackbar(coordinatorLayout,
                                            getString(R.string.user_already_exists), true);
                                } else {
                                    // Show message
                                    getActivity().showSnackbar(coordinatorLayout,
                                            getString(R.string.login_no_success), true);
                                }
                                // Only the debug log gets the exception message. The user sees
                                // just the fixed string.
                                Application.logDebug(e.getMessage());
                                // Enable button
                                createAccountLayout.setClickable(true);
                                progressBar.setVisibility(View.INVISIBLE);
                            }
                        }
                    });
                    // Starts the async chain: look up the email, sign up, pick a language, create
                    // the email profile, then fetch the current user.
                    emailSignUpManager.start();
                }
            }
        });
    }

    private boolean isEmailValid() {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()
                .toString()).matches();
        if (!valid) {
            if (emailLayout.getChildCount() == 2) {
                emailLayout.getChildAt(1).setVisibility(View.VISIBLE);
            }
            emailLayout.setErrorEnabled(true);
            emailLayout.setError(getString(R.string.required_field));
        } else {
            if (emailLayout.getChildCount() == 2) {
                emailLayout.getChildAt(1).setVisibility(View.GONE);
            }
        }

        return valid;
    }

    private boolean isNameValid() {
        // The length is taken from the raw text, so spaces count. For example, "Al" fails, while
        // "Ana" and "  A" both pass.
        boolean valid = nameEditText.getText().length() >= 3;
        if (!valid) {
            if (nameLayout.getChildCount() == 2) {
                nameLayout.getChildAt(1).setVisibility(View.VISIBLE);
            }
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getString(R.string.required_field));
        } else {
            if (nameLayout.getChildCount() == 2) {
                nameLayout.getChildAt(1).setVisibility(View.GONE);
            }
        }

        return valid;
    }

    private boolean isBirthdayValid() {
        // Passes once the picker has written any text. The field is filled only through the date
        // picker, so a non-empty value means a picked date.
        boolean valid = birthdayEditText.getText().toString().trim().length() > 0;
        if (!valid) {
            if (birthdayLayout.getChildCount() == 2) {
                birthdayLayout.getChildAt(1).setVisibility(View.VISIBLE);
            }
            birthdayLayout.setErrorEnabled(true);
            birthdayLayout.setError(getString(R.string.required_field));
        } else {
            if (birthdayLayout.getChildCount() == 2) {
                birthdayLayout.getChildAt(1).setVisibility(View.GONE);
            }
        }

        return valid;
    }

    private boolean isPasswordValid() {
        // Trimmed before the length check, so a password of only spaces fails. The same trimmed
        // value is the one sent to sign-up.
        boolean valid = passwordEditText.getText().toString().trim().length() > 0;
        if (!valid) {
            if (passwordLayout.getChildCount() == 2) {
                passwordLayout.getChildAt(1).setVisibility(View.VISIBLE);
            }
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.required_field));
        } else {
            if (passwordLayout.getChildCount() == 2) {
                passwordLayout.getChildAt(1).setVisibility(View.GONE);
            }
        }

        return valid;
    }

}
