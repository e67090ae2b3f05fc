/*
 * Shows a pull-to-refresh list of either subscription plans or packages, chosen by the "category"
 * argument. onCreateView inflates one of two layouts once and reuses the cached view.
 * onActivityCreated then wires the refresh gesture and the RecyclerView before initData installs a
 * fresh adapter for the chosen category and fetches its list. Plan responses are cut down to the
 * scopes "All" and "Android", and any plan named as one month also passes its price to the
 * adapter. The same load runs again on each login event, and a swipe refresh reloads into the
 * adapter already in place.
 */
package com.mellelia.eng.alwayshome.client.main.goods.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mellelia.eng.alwayshome.R;
import com.mellelia.eng.alwayshome.base.http.BaseHttpCallback;
import com.mellelia.eng.alwayshome.base.http.BaseHttpResponse;
import com.mellelia.eng.alwayshome.base.http.HttpExcutor;
import com.mellelia.eng.alwayshome.base.http.HttpRequest;
import com.mellelia.eng.alwayshome.base.view.BaseFragment;
import com.mellelia.eng.alwayshome.client.main.goods.adapter.PackageListAdapter;
import com.mellelia.eng.alwayshome.client.main.goods.adapter.PlanListAdapter;
import com.mellelia.eng.alwayshome.client.model.goods.PackageDetail;
import com.mellelia.eng.alwayshome.client.model.goods.PlanDetail;
import com.mellelia.eng.alwayshome.client.user.UserManager;
import com.mellelia.eng.alwayshome.client.utils.ToolUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class GoodListFragment extends BaseFragment {

    /**
     * Values of the "category" argument; PLAN is 0, so a Bundle without that key also yields the
     * plan list.
     */
    public static final int PLAN = 0;
    public static final int PACKAGE = 1;

    private View mView;
    private RecyclerView mContent;
    private SwipeRefreshLayout mRefreshLayout;

    /**
     * Set from the arguments in initData and read again by the refresh listener to choose which
     * list to reload.
     */
    private int mCategory;
    /**
     * After initData, only the adapter for the current mCategory is non-null; callbacks read these
     * fields when they run, not when they were created.
     */
    private PlanListAdapter mPlanAdapter;
    private PackageListAdapter mPackageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mView, so later calls return the same tree and the layout
        // choice is fixed at first creation.
        if (mView == null) {
            if (ToolUtils.isThunderSurf()) {
                mView = inflater.inflate(R.layout.fragment_plan_list_ts, container, false);
                // Only the _ts layout has its title recolored here.
                TextView titleText = ((TextView) mView.findViewById(R.id.title_text));
                titleText.setTextColor(Color.BLACK);
            } else {
                mView = inflater.inflate(R.layout.fragment_plan_list, container, false);
            }
        }
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initView must run first: it assigns mContent, which initData dereferences when setting
        // the adapter.
        initView();
        initData();
    }

    private void initData() {
        Bundle args = getArguments();
        if (args != null) {
            // getInt returns 0 when the key is absent, which selects PLAN.
            mCategory = args.getInt("category");
        } else {
            mCategory = PLAN;
        }

        if (mCategory == PLAN) {
            mPlanAdapter = new PlanListAdapter(getContext(), new ArrayList<PlanDetail>());
            mPackageAdapter = null;
            mContent.setAdapter(mPlanAdapter);

            // The object is created and not kept; its call comes from creatCall, and the result
            // reaches onHttpSuccess or onHttpFailure.
            new HttpRequest<BaseHttpResponse<List<PlanDetail>>> (0, 1000, 3) {
                @Override
                public void onHttpSuccess(Call<BaseHttpResponse<List<PlanDetail>>> call, Response<BaseHttpResponse<List<PlanDetail>>> response) {
                    List<PlanDetail> plans = response.body().data;
                    // Removing through the iterator edits the list in place without a
                    // ConcurrentModificationException; for example, scopes All, iOS, Android keep
                    // the first and third plans.
                    Iterator<PlanDetail> iter = plans.iterator();
                    while (iter.hasNext()) {
                        PlanDetail plan = iter.next();
                        if(!plan.plan_scope.equals("All") && !plan.plan_scope.equals("Android")){
                            iter.remove();
                        }
                    }
                    for (PlanDetail pd: plans){
                        // The name match is case-insensitive, so "Basic 1 Month" matches;
                        // setOneMonthPrice is called once per matching plan, in list order.
                        if (pd.name.toLowerCase().contains("1 month") || pd.name.toLowerCase().contains("one month")) {
                            mPlanAdapter.setOneMonthPrice(pd.price);
                        }
                    }
                    // Same list object as plans, so the adapter receives the filtered list.
                    mPlanAdapter.setData(response.body().data);
                }

                @Override
                public void onHttpFailure(Call<BaseHttpResponse<List<PlanDetail>>> call, Throwable t) {
                    showException(t);
                }

                @Override
                public Call<BaseHttpResponse<List<PlanDetail>>> creatCall() {
                    // The initial load and the refresh choose between getPlanList_ts and
                    // getPlanList with the same isThunderSurf check.
                    if (ToolUtils.isThunderSurf()) {
                        return HttpExcutor.getInstance().getGoodsServices().getPlanList_ts();
                    }
                    return HttpExcutor.getInstance().getGoodsServices().getPlanList();
                }
            };
        } else {
            // Package lists get no scope filtering, and this path supplies only a success handler.
            mPackageAdapter = new PackageListAdapter(getContext(), new ArrayList<PackageDetail>());
            mPlanAdapter = null;
            mContent.setAdapter(mPackageAdapter);
            HttpExcutor.getInstance().getGoodsServices().getPackageList().enqueue(new BaseHttpCallback<BaseHttpResponse<List<PackageDetail>>>() {
                @Override
                public void onSuccess(Call<BaseHttpResponse<List<PackageDetail>>> call, Response<BaseHttpResponse<List<PackageDetail>>> response) {
                    mPackageAdapter.setData(response.body().data);
                }
            });
        }
    }

    private void initView() {
        // Each login reruns initData, which rereads the category, puts a new empty adapter on
        // mContent and fetches the list again.
        UserManager.addOnLoginListener("goodlist", new UserManager.OnLoginListener() {
            @Override
            public void onLogin() {
                initData();
            }
        });

        mRefreshLayout = mView.findViewById(R.id.refresh);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh reuses the adapter installed by initData instead of creating a new one.
                if (mCategory == PLAN) {
                    Call<BaseHttpResponse<List<PlanDetail>>> planCall;
                    if (ToolUtils.isThunderSurf()) {
                        planCall = HttpExcutor.getInstance().getGoodsServices().getPlanList_ts();
                    } else {
                        planCall = HttpExcutor.getInstance().getGoodsServices().getPlanList();
                    }
                    planCall.enqueue(new BaseHttpCallback<BaseHttpResponse<List<PlanDetail>>>() {
                        @Override
                        public void onSuccess(Call<BaseHttpResponse<List<PlanDetail>>> call, Response<BaseHttpResponse<List<PlanDetail>>> response) {
                            // This repeats the scope filter and one-month price lookup of the
                            // initial load, so a change to either must be made in both places.
                            List<PlanDetail> plans = response.body().data;
                            Iterator<PlanDetail> iter = plans.iterator();
                            while (iter.hasNext()) {
                                PlanDetail plan = iter.next();
                                if (!plan.plan_scope.equals("All") && !plan.plan_scope.equals("Android")) {
                                    iter.remove();
                                }
                            }
                            for (PlanDetail pd: plans){
                                if (pd.name.toLowerCase().contains("1 month") || pd.name.toLowerCase().contains("one month")) {
                                    mPlanAdapter.setOneMonthPrice(pd.price);
                                }
                            }
                            mPlanAdapter.setData(response.body().data);
                            // The spinner is cleared on both success and failure, so the indicator
                            // stops once any reply arrives.
                            mRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onFail(Call<BaseHttpResponse<List<PlanDetail>>> call, Response<BaseHttpResponse<List<PlanDetail>>> response) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    });
                } else {
                    HttpExcutor.getInstance().getGoodsServices().getPackageList().enqueue(new BaseHttpCallback<BaseHttpResponse<List<PackageDetail>>>() {
                        @Override
                        public void onSuccess(Call<BaseHttpResponse<List<PackageDetail>>> call, Response<BaseHttpResponse<List<PackageDetail>>> response) {
                            mPackageAdapter.setData(response.body().data);
                            mRefreshLayout.setRefreshing(false);
                        }

                        @Override
                        public void onFail(Call<BaseHttpResponse<List<PackageDetail>>> call, Response<BaseHttpResponse<List<PackageDetail>>> response) {
                            mRefreshLayout.setRefreshing(false);
                        }
                    });
                }
            }
        });
        // Assigned after the listeners but still before initData, which is the first code to set
        // an adapter on it.
        mContent = (RecyclerView) mView.findViewById(R.id.content);
        mContent.setLayoutManager(new LinearLayoutManager(getContext()));
    }
}
