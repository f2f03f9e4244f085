/*
 * Builds a menu of charge-level rows from the activity's typical charge items and records the
 * tapped choice in the shared wizard data before moving on to payment. onCreateView inflates one
 * view per map entry, uses the entry key as the view id and attaches one shared touch listener to
 * every row. That listener passes each touch to a GestureDetector whose listener is the
 * InteractionLogger, and only a consumed gesture reaches selectChargeType. selectChargeType maps
 * the view id to a directChargeType value, logs it, and then either opens PaymentFragment2
 * directly or first checks isCustomChargeWarningRequired against the wizard's amount and operator.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives user option between levels of direct charge as well as custom charge.
 */
public class DirectChargeTypeFragment extends BottomFragment {

	private Map<Integer, BaseItem>	chargeItems	= new TreeMap<>(Collections.reverseOrder());

	private InteractionLogger		clickLogger;

	private GestureDetector			gestureDetector;

	private AnalyticsTracker		analytics;

	/**
	 * The logger is given the touched view before the event reaches the detector that reports to
	 * it. Returning the detector's result leaves unrecognised touches unconsumed, so they do not
	 * select anything.
	 */
	private View.OnTouchListener	touchListener	= new View.OnTouchListener() {

														@Override
														public boolean onTouch(
																final View view,
																final MotionEvent event) {
															clickLogger
																	.setView(view);
															boolean
																	eventConsumed =
																	gestureDetector
																			.onTouchEvent(event);
															if (eventConsumed) {
																selectChargeType(
																		view);
															}
															return eventConsumed;
														}
													};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = new AnalyticsTracker(mainActivity);
		analytics.logActivityView("Direct Charge Type Page", "19");
		clickLogger = new InteractionLogger("Direct Charge Type");
		// Created in onCreate so the detector exists before onCreateView attaches touchListener to
		// any row.
		gestureDetector = new GestureDetector(mainActivity, clickLogger);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		ViewGroup base = (ViewGroup) inflater
				.inflate(R.layout.base_fragment, container, false);

		Map<Integer, BaseItem>
				menuItems =
				mainActivity.buildTypicalChargeItems();
		// counter counts map entries, not added views, and starts at 1. Only the entry where
		// counter equals menuSize is skipped when applying the negative margin. With three
		// entries, the first two get the margin and the third does not.
		int menuSize = menuItems.size(), counter = 1;
		View view;
		for (final Map.Entry<Integer, BaseItem> entry : menuItems.entrySet()) {
			view = ItemViewFactory.makeView(entry.getValue(), base, inflater);

			if (view != null) {
				// The map key becomes the view id that selectChargeType switches on, so keys 60,
				// 61 and 62 select the three known types.
				view.setId(entry.getKey());
				view.setOnTouchListener(touchListener);

				if (counter < menuSize) {
					applyNegativeMargin(view);
				}
				base.addView(view);
			}
			++counter;
		}

		return base;
	}

	/**
	 * Saves the chosen direct charge type and opens the payment fragment: {@link
	 * PaymentFragment2} <br/>
	 * For non-typical charge types, first shows a custom charge warning dialog when the
	 * charge amount requires it.
	 *
	 * @param view tapped view
	 */
	private void selectChargeType(final View view) {
		// actionInProgress is set to true after this block and is not reset in this class, so once
		// a tap has been handled, later taps on this instance are ignored.
		if (!actionInProgress) {
			int id = view.getId();
			fillItemViews(view, id);
			// An id other than 60, 61 or 62 leaves directChargeType unchanged and logs nothing.
			switch (id) {
				case 60:
					mainActivity.wizardData.directChargeType = 4;
					analytics.logUserSelect("Direct Charge Type", "Typical");
					break;

				case 61:
					mainActivity.wizardData.directChargeType = 97;
					analytics.logUserSelect("Direct Charge Type", "Amazing");
					break;

				case 62:
					mainActivity.wizardData.directChargeType = 96;
					analytics.logUserSelect("Direct Charge Type", "Sensational");
					break;
			}

			// Only id 60 skips the warning check. Every other id, including ids not matched by the
			// switch, goes through isCustomChargeWarningRequired.
			if (id == 60) {
				mainActivity.showTopFragment(new PaymentFragment2());
			} else {
				if (isCustomChargeWarningRequired()) {
					// Accepting the dialog opens menu item 19 through a new BillMenuFragment
					// instead of going to the payment screen.
					DialogHelper.showCustomDialog(mainActivity, "", getString(R.string
							.custom_charge_warning), null, true, false,
							null, getString(R.string.accept_informal), new DialogInterface
							.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							BillMenuFragment blm = new BillMenuFragment();
							blm.openMenuItem(19);
						}
					}, null, null, null, null);
				} else {
					mainActivity.showTopFragment(new PaymentFragment2());
				}
			}

		}
		actionInProgress = true;
	}

	/**
	 * Checks if user charge amount is of type warning.
	 *
	 * @return true if charge amount should be warned, otherwise false
	 */
	public boolean isCustomChargeWarningRequired() {
		// The method starts from true, and only the amounts listed below can clear it. For
		// example, 10000 with operator 3 stays true, while 10000 with any other operator becomes
		// false. 500000 becomes false only with operator 3. An unlisted amount such as 30000 falls
		// through and stays true.
		boolean warningRequired = true;
		switch (mainActivity.wizardData.chargeAmount) {
			case 10000:
				if (mainActivity.wizardData.chargeOperator != 3)
					warningRequired = false;
				break;
			case 20000:
			case 50000:
			case 100000:
			case 200000:
				warningRequired = false;
				break;
			case 500000:
				if (mainActivity.wizardData.chargeOperator == 3)
					warningRequired = false;
				break;
		}

		return warningRequired;
	}
}
