/*
 * Three-column picker for province, city and district, loaded from the server as a tree of
 * Location objects. Picking a province fills the city column from its _child. Picking a city fills
 * the district column, or finishes at once if the city has no districts, and picking a district
 * finishes. The province and city fields hold the path chosen so far. Finishing stores the text
 * and code in UserInfo and the preference, tells the optional listener, and pops this fragment by
 * its back-stack name, as Cancel does.
 */
package com.quavedor.haoxueyike_teacher.time;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.quavedor.haoxueyike_teacher.R;
import com.quavedor.haoxueyike_teacher.http.HttpClient;
import com.quavedor.haoxueyike_teacher.http.NetApi;
import com.quavedor.haoxueyike_teacher.http.bean.Location;
import com.quavedor.haoxueyike_teacher.http.bean.UserInfo;
import com.quavedor.haoxueyike_teacher.util.CommonProtocol;
import com.quavedor.haoxueyike_teacher.util.JsonUtil;
import com.quavedor.haoxueyike_teacher.util.ProgressUtil;
import com.quavedor.haoxueyike_teacher.util.SharedPreferencesUtil;
import com.quavedor.haoxueyike_teacher.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 所在地选择（省/市/区）。选定后把"省 市 区"写入UserInfo.location和"location"偏好，
 * 区的代码写入UserInfo.codes（update_user_info上传的就是它），通知监听者后关闭。
 */
public class TimeFragment extends Fragment implements View.OnClickListener {
    /**
     * show and close both use this name, so an inclusive pop removes this picker's entry and any
     * entries added after it.
     */
    private static final String BACK_STACK_NAME = "location";

    public interface UpdateLocation {
        void updateLocationCallBack(String locationString);
    }

    /**
     * Optional; pick skips the callback when none was set.
     */
    private UpdateLocation updateLocation;

    private ListView provinceList;
    private ListView cityList;
    private ListView districtList;

    private Location[] provinces;
    /**
     * Set by a province click. The city click relies on it, which holds because the city column
     * stays empty until a province is chosen.
     */
    private Location province;
    private Location city;

    /**
     * Goes on the back stack, so Back closes it. In the identity flow it takes the place of the
     * step in fragment_container: IdentityFragment1 reads the choice back from the "location"
     * preference in onResume, which runs when the back stack brings it back. Elsewhere it covers
     * the content view.
     */
    public static TimeFragment show(FragmentActivity activity) {
        TimeFragment fragment = new TimeFragment();
        int containerId = activity.findViewById(R.id.fragment_container) != null
                ? R.id.fragment_container : android.R.id.content;
        // commitAllowingStateLoss lets this run even after the activity has saved its state, at
        // the cost that the transaction can be lost if the activity is then recreated.
        activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(containerId, fragment)
                .addToBackStack(BACK_STACK_NAME)
                .commitAllowingStateLoss();
        return fragment;
    }

    public void setLocation(UpdateLocation updateLocation) {
        this.updateLocation = updateLocation;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_time, container, false);
        provinceList = (ListView) rootView.findViewById(R.id.province_list);
        cityList = (ListView) rootView.findViewById(R.id.city_list);
        districtList = (ListView) rootView.findViewById(R.id.district_list);
        rootView.findViewById(R.id.location_cancel).setOnClickListener(this);

        provinceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new province clears the city and empties the district column, so districts of
                // the previous city cannot be clicked.
                province = provinces[position];
                city = null;
                showNames(cityList, province._child);
                showNames(districtList, null);
            }
        });
        cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the current province's children; positions line up because showNames
                // filled the column from the same array.
                city = province._child[position];
                if (city._child == null || city._child.length == 0) {
                    // A city without districts is itself the choice.
                    pick(province.name + " " + city.name, city.code);
                } else {
                    showNames(districtList, city._child);
                }
            }
        });
        districtList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Location district = city._child[position];
                // Example: province "A", city "B" and district "C" give "A B C" together with C's
                // code.
                pick(province.name + " " + city.name + " " + district.name, district.code);
            }
        });

        // Runs on every view creation, so the list is fetched again each time the view is rebuilt.
        loadLocations();
        return rootView;
    }

    private void loadLocations() {
        ProgressUtil.show(getActivity(), null);
        NetApi.getLocationList(new HttpClient.HttpCallback() {
            @Override
            public void onSuccess(CommonProtocol result) {
                ProgressUtil.dismiss();
                // A null parse result leaves provinces unset and the province column without rows,
                // so no item click can reach it.
                Location[] locations = JsonUtil.json2Bean(result.info, Location[].class);
                if (locations == null) {
                    ToastUtil.show("地区列表加载失败");
                    return;
                }
                provinces = locations;
                showNames(provinceList, provinces);
            }

            @Override
            public void onFailure(CommonProtocol result) {
                // HttpClient has already shown the failure message.
                ProgressUtil.dismiss();
            }
        });
    }

    /**
     * Fills one column with the names; null leaves it empty. A new adapter also clears the
     * column's highlighted row.
     */
    private void showNames(ListView listView, Location[] locations) {
        // Names are added in array order, so row n is locations[n], which the click listeners rely
        // on.
        List<String> names = new ArrayList<>();
        if (locations != null) {
            for (Location location : locations) {
                names.add(location.name);
            }
        }
        listView.setAdapter(new ArrayAdapter<>(listView.getContext(), android.R.layout.simple_list_item_activated_1, names));
    }

    private void pick(String locationString, String code) {
        UserInfo userInfo = UserInfo.getInstance();
        userInfo.location = locationString;
        // Receives the district's code, or the city's code when the city has no districts.
        userInfo.codes = code;
        SharedPreferencesUtil.saveString("location", locationString);
        if (updateLocation != null) {
            updateLocation.updateLocationCallBack(locationString);
        }
        // UserInfo and the preference are written before the listener runs, so the callback can
        // read them.
        close();
    }

    private void close() {
        // Uses the fragment manager this fragment was added to, so it must still be attached.
        getFragmentManager().popBackStack(BACK_STACK_NAME, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.location_cancel:
                close();
                break;
        }
    }
}
