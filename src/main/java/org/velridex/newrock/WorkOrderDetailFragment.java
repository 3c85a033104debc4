/*
 * Shows one work order's details. onCreateView takes newworkData when it has a non-empty orderid,
 * otherwise the "workorder" argument, and prepareView fills the views from it. Digit runs in the
 * message become links that call the number through LinphoneActivity, as does tapping the phone
 * field; the status text and back icon return to the work-order list. Viewing an order whose
 * status is "0" also passes "1" and the order's host to LinphoneActivity.sendTextMessage when that
 * activity exists.
 */
package org.velridex.newrock;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WorkOrderDetailFragment extends Fragment implements View.OnClickListener{	
	/*General Views*/
	private ImageView backImage;	
	private RelativeLayout backTitle;	
	private TextView statusText;
	private View view;
	
	/*Detail Views*/
	private RelativeLayout cardInfo;
	private TextView nameText;
	private TextView phoneText;
	private TextView companyText;
	private TextView addressText;
	private TextView orderMessage;
    private TextView lineone;
    private List<WorkOrderList> orderData;
    private WorkOrderList workdata;
    private LayoutInflater mInflater;
    private static final String REG= "\\d+";
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	if(newworkData!=null&&newworkData.getOrderid()!=null&&newworkData.getOrderid().length()>0){
    		workdata = newworkData;
    	}
    	else
    		workdata = (WorkOrderList)getArguments().getSerializable("workorder");
		mInflater = inflater;		
		view = inflater.inflate(R.layout.workorder_detail, container, false);
		prepareView();		
		return view;
    }
    
    private WorkOrderList newworkData;

	/**
	 * Scans the activity's list and keeps the last order whose orderid matches; with no match
	 * workdata stays as it was. Each listed order needs a non-null orderid for equals to be
	 * called.
	 */
	public void getWorkList(String orderid){
		orderData = LinphoneActivity.instance().getWorkDataList();
		for (int i = 0; i < orderData.size(); i++) {
			if (orderData.get(i).getOrderid().equals(orderid)) {
				workdata = orderData.get(i);
			}
		} 
	}
	
	public void prepareView(){
		// Without an orderid no view is looked up or filled, so the inflated layout keeps its
		// defaults.
		if(workdata.getOrderid()!=null){
			//do nothing
		}else{
			return;
		}
		backTitle = view.findViewById(R.id.backTitle);
		statusText = view.findViewById(R.id.statusText);
		statusText.setText(workdata.getSext());
		statusText.setOnClickListener(this);
		backImage = view.findViewById(R.id.backImage);
		backImage.setOnClickListener(this);				
		           		 
		lineone = view.findViewById(R.id.lineone);
		
		cardInfo = view.findViewById(R.id.cardinfo);
		// The card hides only when all four contact fields are null; INVISIBLE keeps its space in
		// the layout.
		if(workdata.getName() == null && workdata.getCompany() == null
				&& workdata.getTel() == null && workdata.getAddr() == null){
			cardInfo.setVisibility(View.INVISIBLE);
			lineone.setVisibility(View.INVISIBLE);
		}		
		orderMessage = view.findViewById(R.id.orderMessage);		
		orderMessage.setMovementMethod(LinkMovementMethod.getInstance());
		// A null message becomes one space, giving SpannableString non-null text.
		SpannableString s=new SpannableString(workdata.getMessage()!=null? workdata.getMessage() : " ");
		filterNumber(s);
	    orderMessage.setText(s);
				
	    nameText = view.findViewById(R.id.nameText);
	    nameText.setText(workdata.getName());
	    					
		
	    phoneText = view.findViewById(R.id.phoneText);
	    phoneText.setText(workdata.getTel());
	    phoneText.setTextColor(getResources().getColor(R.color.call_number));
	    phoneText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线			
	    phoneText.setOnClickListener(this);
			
		companyText = view.findViewById(R.id.companyText);
		companyText.setText(workdata.getCompany());
				
			
		addressText = view.findViewById(R.id.addressText);		
		addressText.setText(workdata.getAddr());  		 		
			
	    // The list screen labels "0" as waiting and "1" as accepted.
	    if("0".equals(workdata.getStatus())){
	     if(LinphoneActivity.isInstantiated()){		    
		    LinphoneActivity.instance().sendTextMessage("1", "", workdata.getHost(), workdata);   		    
         }
	    }    			
	}
	
	/**
	 * Marks each run of digits with its own span; in "Call 8001 or 23" spans cover "8001" and
	 * "23", and tapping one calls that number.
	 */
	private void filterNumber(Spannable s){
		   Pattern p= Pattern.compile(REG);
           Matcher m=p.matcher(s.toString());
           while(m.find()){
               final String text = m.group();
               TextClickableSpan span =new TextClickableSpan(text);
               s.setSpan(span, m.start(), m.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
             }
	    }
	
	private void spendTime(){
	      try {
	            Thread.sleep(5000);
	        } catch (InterruptedException e) {
	            e.printStackTrace();
	        }
	 }
	
	public class TextClickableSpan extends ClickableSpan {
        private String text;
        public TextClickableSpan(String text){
          this.text = text;
         }
        @Override
        public void onClick(View view) {
        	clickCall(text);
        }
       }
	
		
  /**
   * Only replaces workdata; the views already filled by prepareView are not refreshed here.
   */
  @Override
  public void setUserVisibleHint(boolean isVisibleToUser) {
     super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
        	workdata = newworkData;
        }
  }
		
	public void threadLoading() {
	}		
				
	/**
	 * displaySettings runs before wayToCall for every number, from spans and the phone field
	 * alike.
	 */
	public void clickCall(String callnumber) {
    	 LinphoneActivity.instance().displaySettings();
    	 LinphoneActivity.instance().wayToCall(callnumber);
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.phoneText) {
			 // Uses the shown text, which is the order's tel.
			 clickCall(phoneText.getText().toString());			
		} else if (id == R.id.statusText || id == R.id.backImage) {
	    	if (LinphoneActivity.isInstantiated())			
				   LinphoneActivity.instance().displayWorkOrder();
		}
    }
	
	
	@Override
	public void onResume() {
		super.onResume();
	}	
	
}
