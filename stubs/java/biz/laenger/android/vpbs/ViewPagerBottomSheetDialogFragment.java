// Stand-in for the ViewPager bottom sheet library's dialog fragment (no registry here serves it):
// Material's BottomSheetDialogFragment, which its subclasses' pages cast their parent to.
package biz.laenger.android.vpbs;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ViewPagerBottomSheetDialogFragment extends BottomSheetDialogFragment {
}
