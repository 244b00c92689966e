/*
 * Builds a help screen. onCreateView records this screen and flow step in GlobalState, inflates
 * the guide layout into a stub, and applies resource-driven choices for the bottom logo bar and
 * for which back button is shown. The next button calls the presenter's onRetake. Either back
 * button forwards to the activity's back handling when the activity is a BaseIdgActivity.
 * onDestroyView drops the next button, bottom bar and guide references so the next onCreateView
 * starts from fresh views.
 */
package app.cardscan.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.idcapture.CaptureOrder;
import app.idcapture.FlowStep;
import app.idcapture.GlobalState;
import app.idcapture.ScreenCode;
import com.telviren.idg.sdk.activity.BaseIdgActivity;
import listener.GuidePresenter;
import res.BoolRes;
import res.IntegerIds;
import res.LayoutIds;
import res.ViewIds;
import util.ViewUtils;

public class BasicGuideFragment extends BaseFragment implements View.OnClickListener {

    public static final int DEFAULT_VALUE;
    public LinearLayout nextButton;
    public LinearLayout bottomLayout;
    public ImageView backButtonFirst;
    public ImageView backButtonSecond;
    public View guideView;
    /**
     * Set from outside this class; while it is null, next-button clicks are only logged.
     */
    public GuidePresenter presenter;

    static {
        DEFAULT_VALUE = 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragmentHelpBasic, container, false);

        // These globals are overwritten on every view creation, so they name whichever help screen
        // was built last.
        GlobalState.currentScreen = ScreenCode.HELP_BASIC.getValue();
        GlobalState.flowStep = FlowStep.Help_Face_Basic.getValue();

        this.nextButton = view.findViewById(ViewIds.nextButton);
        this.bottomLayout = view.findViewById(ViewIds.bottomLayout);
        TextView subtitle = view.findViewById(ViewIds.subtitleText);

        this.backButtonFirst = view.findViewById(ViewIds.backButtonFirst);
        this.backButtonSecond = view.findViewById(ViewIds.backButtonSecond);
        // The fragment is the one click handler for all three buttons, and onClick tells them
        // apart by view id.
        this.backButtonFirst.setOnClickListener(this);
        this.nextButton.setOnClickListener(this);
        this.backButtonSecond.setOnClickListener(this);

        ViewStub stub = view.findViewById(ViewIds.guideStub);
        // Put a fresh stub back in place of a previously inflated guide
        if (guideView != null) {
            ViewParent parent = guideView.getParent();
            if (parent != null && (parent instanceof ViewGroup)) {
                ViewGroup vpParent = (ViewGroup) parent;
                int index = vpParent.indexOfChild(guideView);
                // An index of -1 means guideView is no longer a child of its recorded parent, so
                // an IllegalArgumentException is thrown; a null or non-ViewGroup parent gives
                // IllegalStateException instead.
                if (index >= 0) {
                    int id = guideView.getId();
                    ViewGroup.LayoutParams layoutParams = guideView.getLayoutParams();
                    vpParent.removeView(guideView);
                    ViewStub replacer = new ViewStub(vpParent.getContext());

                    replacer.setInflatedId(id);
                    replacer.setLayoutParams(layoutParams);
                    vpParent.addView(replacer, index);
                } else {
                    throw new IllegalArgumentException("ViewStub must have a valid layoutResource");
                }
            } else {
                throw new IllegalStateException("ViewStub must have a non-null ViewGroup viewParent");
            }
        }
        stub.setLayoutResource(LayoutIds.guideFaceBasic);
        // inflate replaces the stub with the guide layout and returns the new root, which is kept
        // so a later pass can swap it back.
        this.guideView = stub.inflate();

        if (!getResources().getBoolean(BoolRes.showBottomLayout)) {
            // INVISIBLE rather than GONE keeps the bar's space in the layout while it is hidden.
            this.bottomLayout.setVisibility(View.INVISIBLE);
        } else {
            this.bottomLayout.setVisibility(View.VISIBLE);
            // Width and height are integer resources passed through dpToPx before being stored as
            // pixel sizes in the layout params.
            this.bottomLayout.getLayoutParams().width = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.bottomLayoutWidth));
            this.bottomLayout.getLayoutParams().height = ViewUtils.dpToPx(requireContext().getResources().getInteger(IntegerIds.bottomLayoutHeight));

            if (!ViewUtils.isEmpty(GlobalState.logo)) {
                ViewUtils.loadImage(bottomLayout, getActivity(), GlobalState.logo);
            }
        }

        // When backButtonPosition matches neither FIRST nor SECOND, both back buttons keep the
        // visibility given in the layout.
        if (requireContext().getResources().getInteger(IntegerIds.backButtonPosition) == CaptureOrder.FIRST.getValue()) {
            backButtonSecond.setVisibility(View.GONE);
            backButtonFirst.setVisibility(View.VISIBLE);
        } else if (requireContext().getResources().getInteger(IntegerIds.backButtonPosition) == CaptureOrder.SECOND.getValue()) {
            backButtonSecond.setVisibility(View.VISIBLE);
            backButtonFirst.setVisibility(View.GONE);
        }

        // This runs last so the next button is drawn above the guide inflated just before and
        // stays clickable.
        this.nextButton.bringToFront();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        nextButton = null;
        bottomLayout = null;
        // Clearing guideView means the stub-replacement branch in onCreateView is skipped on the
        // next creation.
        guideView = null;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ViewIds.nextButton) {
            // A click that isDoubleClick flags returns before logClick, so it is neither handled
            // nor logged.
            if (isDoubleClick()) return;
            if (this.presenter != null) {
                this.presenter.onRetake();
            }
        } else if (id == ViewIds.backButtonFirst || id == ViewIds.backButtonSecond) {
            // Back is forwarded only when the host is a BaseIdgActivity; otherwise the click is
            // just logged.
            if (getActivity() != null && getActivity() instanceof BaseIdgActivity) {
                getActivity().onBackPressed();
            }
        }
        logClick(v);
    }
}
