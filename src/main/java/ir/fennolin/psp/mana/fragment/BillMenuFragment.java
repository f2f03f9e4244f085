/*
 * Shows every stacked item as a card and turns a tap, or a short upward drag, on any card into
 * navigation to the fragment that card's id maps to. Touches pass through a GestureDetector first
 * and plain clicks go straight to onClick, and both end in the same switch. After navigating,
 * popItemsUntil trims the stacked items back to the tapped id. The actionInProgress flag keeps a
 * second tap from navigating again.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;

import java.util.Map;

/**
 * Menu of all items from getStackedItems(). Each id opens its fragment, and several ids share one
 * target.
 */
public class BillMenuFragment extends ActivityAwareFragment implements View.OnClickListener
{
	private GestureDetector gestureDetector;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(mainActivity, gestureListener);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

		for (Map.Entry<Integer, BaseItem> entry : mainActivity.getStackedItems().entrySet()) {
			View itemView = ItemViewFactory.makeView(entry.getValue(), layout, inflater);
			if (itemView != null) {
				// The map key becomes the view id that onClick switches on.
				itemView.setId(entry.getKey());
				itemView.setOnTouchListener(touchListener);
				itemView.setOnClickListener(this);
				layout.addView(itemView);
				// Hidden cards are still added with their ids; they just take no space in the
				// layout.
				if (isHiddenItem(entry.getKey())) {
					itemView.setVisibility(View.GONE);
				}
			}
		}

		return layout;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(final View view, MotionEvent motionEvent)
		{
			boolean fired = gestureDetector.onTouchEvent(motionEvent);
			if (fired) {
				onClick(view);
			}

			// Returning the detector's verdict consumes recognised taps, so the view's own click
			// listener does not fire a second time for them; other events fall through to normal
			// click handling.
			return fired;
		}
	};

	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

		@Override
		public boolean onDown(MotionEvent e)
		{
			// The detector still calls onSingleTapUp on release even though this returns false.
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{

		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			// distanceY is the previous Y minus the current Y, so a drag step of more than 25
			// pixels upward counts as a tap and opens the card.
			return distanceY > 25;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{

		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}
	};

	@Override
	public void onClick(View view)
	{
		// Once set, the flag blocks every later tap, including taps on other cards, until it is
		// cleared outside this method.
		if (!actionInProgress) {
			actionInProgress = true;
			int id = view.getId();
			switch (id) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 113:
				case 117:
					mainActivity.showFragmentFromBottom(new MainMenuFragment());
					break;
				case 10:
				case 11:
					mainActivity.showFragmentFromBottom(new DirectChargeFragment());
					break;
				case 12:
				case 13:
				case 14:
					mainActivity.showFragmentFromBottom(new ChargeOperatorFragment());
					break;
				case 15:
				case 16:
					mainActivity.showFragmentFromBottom(new BillTypeFragment());
					break;
				case 17:
				case 18:
					mainActivity.showFragmentFromBottom(new PhoneBillFragment());
					break;
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
					mainActivity.showFragmentFromBottom(new ChargeFragment());
					break;
				case 27:
					mainActivity.showFragmentFromBottom(new BillIdFragment());
					break;
				case 40:
				case 41:
				case 42:
				case 43:
				case 44:
				case 46:
				case 47:
				case 51:
				case 109:
					mainActivity.showFragmentFromBottom(new LotteryFragment());
					break;
				case 45:
					mainActivity.showFragmentFromBottom(new LevelListFragment());
					break;
				case 50:
				case 52:
				case 53:
				case 54:
				case 87:
				case 116:
					mainActivity.showFragmentFromBottom(new DashboardFragment());
					break;
				case 55:
				case 56:
					mainActivity.showFragmentFromBottom(new CardFragment());
					break;
				case 60:
				case 61:
				case 62:
					mainActivity.showFragmentFromBottom(new DirectChargeTypeFragment());
					break;
				case 70:
				case 71:
					mainActivity.showFragmentFromBottom(new DirectDataPackageFragment());
					break;
				case 72:
				case 73:
				case 74:
					mainActivity.showFragmentFromBottom(new SimCategoryFragment());
					break;
				case 75:
				case 76:
				case 77:
					mainActivity.showFragmentFromBottom(new DataPackageFragment());
					break;
				case 91:
					mainActivity.showFragmentFromBottom(new InternetPackageFragment());
					break;
				case 92:
				case 93:
				case 94:
				case 95:
				case 96:
				case 97:
				case 98:
					mainActivity.showFragmentFromBottom(new CharityListFragment());
					break;
				case 99:
				case 100:
				case 101:
				case 102:
				case 103:
					mainActivity.showFragmentFromBottom(new MahakFragment());
					break;
				case 104:
				case 105:
				case 106:
				case 107:
				case 108:
					mainActivity.showFragmentFromBottom(new CharityAmountFragment());
					break;
				case 110:
				case 111:
					mainActivity.showFragmentFromBottom(new BankAccountFragment());
					break;
				case 112:
					mainActivity.showFragmentFromBottom(new CardToCardFragment());
					break;
				case 114:
					mainActivity.showFragmentFromBottom(new InsuranceStepOneFragment());
					break;
				case 115:
					mainActivity.showFragmentFromBottom(new InsuranceStepTwoFragment());
					break;
				case 118:
					mainActivity.showFragmentFromBottom(new AntiVirusFragment());
					break;
				default:
					break;
			}

			// Runs for every id, including ids the switch ignores, so the stack is trimmed to the
			// tapped item whether or not a fragment opened.
			mainActivity.popItemsUntil(id);
		}
	}

	public void openMenuItem(int menuId)
	{
		// Opens ChargeFragment whatever menuId is passed; menuId only decides how far the stack is
		// popped.
		mainActivity.showFragmentFromBottom(new ChargeFragment());
		mainActivity.popItemsUntil(menuId);
	}

	private boolean isHiddenItem(int id)
	{
		boolean isHidden;
		switch (id) {
			case 72:
			case 73:
			case 74:
			case 75:
			case 76:
			case 77:
			case 112:
			case 114:
			case 115:
			case 118:
				isHidden = true;
				break;

			default:
				isHidden = false;
		}

		return isHidden;
	}
}
