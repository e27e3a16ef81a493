/*
 * Shows tutorial pages full screen in a ViewPager, with a row of pagination dots and next, skip
 * and exit buttons. onCreate wires the views and creates an adapter around the `fragments` list,
 * which stays empty until a subclass calls setFragments. setFragments fills that same list through
 * the adapter and builds one dot per page. Each page selection records currentPage, highlights the
 * matching dot and swaps the buttons on the last page. Clicks then use currentPage to advance or
 * to finish. setFragments must run after onCreate, because it needs the adapter and the dot
 * container created there.
 */
package com.welriren.imagenesconfrasestiernas.views.tutorials.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welriren.imagenesconfrasestiernas.R;
import com.welriren.imagenesconfrasestiernas.base.BaseActivity;

import java.util.ArrayList;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener
{
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    private ImageButton nextButton;
    private Button skipButton;
    private Button exitButton;

    private TutorialPagerAdapter pagerAdapter;
    private int currentPage = 0;

    /**
     * The adapter receives this same list object and fills it in place. That lets the size check
     * in onClick see the pages the adapter actually holds.
     */
    private ArrayList<Fragment> fragments = new ArrayList<>();
    private ImageView[] dots;
    /**
     * Set by createDots to the adapter's page count. onPageSelected loops to it and compares
     * against it to detect the last page.
     */
    private int dotCount;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before content is added, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_tutorial);

        this.viewPager = (ViewPager) findViewById(R.id.content_tutorial_view_pager);
        this.dotsLayout = (LinearLayout) findViewById(R.id.content_tutorial_dots_linear_layout);
        this.nextButton = (ImageButton) findViewById(R.id.content_tutorial_next_button);
        this.skipButton = (Button) findViewById(R.id.content_tutorial_skip_button);
        this.exitButton = (Button) findViewById(R.id.content_tutorial_exit_button);

        nextButton.setOnClickListener(this);
        skipButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        pagerAdapter = new TutorialPagerAdapter(getSupportFragmentManager(), TutorialActivity.this, fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(TutorialActivity.this);
    }

    /**
     * Hands the pages to the adapter, then builds the dots from the adapter's new count. Call it
     * only after onCreate has set up pagerAdapter and dotsLayout.
     */
    public void setFragments(ArrayList<Fragment> fragments)
    {
        pagerAdapter.setFragments(fragments);

        createDots();
    }

    /**
     * Expects at least one page, because dot 0 is marked selected unconditionally at the end.
     */
    private void createDots()
    {
        dotCount = pagerAdapter.getCount();

        dots = new ImageView[dotCount];

        for(int i = 0; i < dotCount; i++)
        {
            dots[i] = new ImageView(this);

            dots[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.style_pagination_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // These margins are in pixels, putting 4 px on each side of every dot.
            params.setMargins(4, 0, 4, 0);

            dotsLayout.addView(dots[i], params);
        }

        // The pager opens on page 0 without a selection callback, so the first dot is highlighted
        // here instead of in onPageSelected.
        dots[0].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.style_pagination_dot_selected));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        // Stored so onClick knows which page to advance from.
        currentPage = position;

        // Every dot is reset first so that exactly one ends up highlighted, whichever page was
        // selected before.
        for(int i = 0; i< dotCount; i++)
        {
            dots[i].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.style_pagination_dot));
        }

        dots[position].setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.style_pagination_dot_selected));

        // On the last page only the exit button is offered
        if(position + 1 == dotCount)
        {
            // With 3 pages, position 2 gives 2 + 1 == 3, so this branch runs. Skip turns INVISIBLE
            // and keeps its space, while next turns GONE and gives its space to exit.
            skipButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.GONE);
            exitButton.setVisibility(View.VISIBLE);

        }
        else
        {
            skipButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            exitButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.content_tutorial_next_button:

                // The next button is hidden on the last page, so this normally runs from an
                // earlier page; for example, on page 0 of 3 it moves to page 1.
                if(currentPage < fragments.size())
                {
                    viewPager.setCurrentItem(currentPage + 1);
                }

                break;

            // Skip and exit both just close the screen; nothing is recorded here about which was
            // pressed.
            case R.id.content_tutorial_skip_button:
                finish();
                break;

            case R.id.content_tutorial_exit_button:
                finish();
                break;
        }
    }
}
