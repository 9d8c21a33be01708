/*
 * Fragment for the find tab, whose header keeps only the centred title and whose one entry, the
 * offer view, opens OfferActivity. Views are looked up in onCreateView, and the click listener is
 * attached in onActivityCreated, which runs afterwards, so mOffer is already assigned there.
 */
package app.telmevia.zhiyu.activity.find;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import app.telmevia.zhiyu.R;
import app.telmevia.zhiyu.activity.BaseFragment;

public class FindFragment extends BaseFragment {
    private View mOffer;

    private Button btnLeft;
    private Button btnRight;
    private TextView tvMiddle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_find, container, false);

        // The tappable offer entry; its listener is added in onActivityCreated.
        mOffer = view.findViewById(R.id.offer);

        btnLeft = (Button) view.findViewById(R.id.btnLeft);
        tvMiddle = (TextView) view.findViewById(R.id.tvMiddle);
        btnRight = (Button) view.findViewById(R.id.btnRight);
        // Both side header buttons are hidden, leaving only the fixed title.
        btnLeft.setVisibility(View.GONE);
        tvMiddle.setText("发现");
        btnRight.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mOffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OfferActivity.class);
                startActivity(intent);
            }
        });
    }
}
