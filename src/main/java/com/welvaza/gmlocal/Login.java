/*
 * Signs the user in either directly to a device over UDP (IP, port and local password) or with an
 * account through a SOAP web service at a chosen server address. Remembered values live in the
 * "login" preferences: onCreate loads them into fields, processLayout copies them into the views
 * and wires listeners, and the login button validates the visible fields before calling
 * responseOnClickLogin. The UDP path registers LoginCallBack and starts a TimeOutHandle; the
 * account path runs a LoginThread. Both report back through mHandler messages, and on success they
 * save credentials, start UHome and finish. The bound UDPService supplies myservice for the remote
 * host menu option.
 */
package com.welvaza.gmlocal;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.entity.HouseInfo;
import com.valvotia.ifi.R;
import com.belsatra.TurntoObject;
import com.brirolor.enums.PackType;
import com.brirolor.u9.widget.ComboBox;
import com.brirolor.u9.widget.ComboBox.ComboBoxListener;
import com.welvaza.gmlocal.udp.CallBack;
import com.welvaza.gmlocal.util.ByteConvert;
import com.welvaza.gmlocal.util.NetworkUtil;
import com.welvaza.gmlocal.util.Tools;
import com.welvaza.gmlocal.util.WSHelper;
import com.welvaza.gmlocal.videotalk.IServicesBinder;
import com.welvaza.gmlocal.videotalk.UDPProtocol;
import com.welvaza.gmlocal.videotalk.UDPService;
import com.welvaza.gmlocal.videotalk.UDPSocket;

import java.lang.reflect.Field;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class Login extends Activity 
{
	/**
	 * Default for both serverAddress and the history list; onItemRemove refuses to delete any
	 * history entry ending with this value.
	 */
	public static final String DEFAULT_DOMAIN = "www.portal.example";
	/**
	 * Alias for the activity, used where anonymous and inner classes need a Context.
	 */
	private Login ME = this;
	private TextView txLogin ;
	private EditText edtLoginAccount;
	private EditText edtLoginPwd;
	private EditText edtLoginIp;
	private EditText edtLoginPort;
	private EditText edtLocalLoginPwd;
	private CheckBox cbSavePwd;
	private CheckBox cbP2P;
	private LinearLayout lloP2pLogin;
	private TextView txtHaveGateway;
	
	private ComboBox edtUserServer ;
	private View settingView;
	private String userName;
	private String userPwd;
	private String serverAddress;
	//IP地址
	private String ipAddress;
	//端口
	private int port;
	//本地密码
	private String localPwd;
	//历史登录地址
	private String historyAddress;
	//历史登陆地址列表
	private List<String> mHistoryAddress;
	/**
	 * SOAP namespace handed to WSHelper together with the method name "ValidateHouseAll".
	 */
	private String nameSpace = "http://www.service.example/";
	/**
	 * Rebuilt from serverAddress on every account login attempt.
	 */
	private String url;
	/**
	 * Holds the pending UDP login's TimeOutHandle; LoginCallBack interrupts and clears it when a
	 * verify reply arrives, which keeps the timeout message from being sent.
	 */
	private Thread dialogThread;
	/**
	 * Created once on first use and reused for later attempts.
	 */
	private ProgressDialog progressDialog;
	private LoginThread thread;
	/**
	 * Stays null until the first successful UDP verify, so a second success reply cannot start
	 * UHome again.
	 */
	private Intent loginIntent;
	private String appVersion;
	
	private UDPProtocol udpProtocol = new UDPProtocol();
	/**
	 * Registered with UDPSocket on the first UDP attempt; unregistered on timeout and in
	 * onDestroy.
	 */
	private CallBack mCallBack;
	private MyServiceConnection conn = new MyServiceConnection();
	/**
	 * Set and cleared by conn; null until the service connects.
	 */
	private IServicesBinder myservice;
	ImageView btnBack;
	
	/** 登陆请求超时时间*/
	private static final int TIME_OUT_MILLISECOND = 1000 * 10;
	
	/**
	 * Not read from preferences, so it starts true on every creation; both save methods either
	 * store or remove credentials depending on it.
	 */
	private boolean isSavePwd = true;
	/**
	 * Loaded from preferences (default true) and kept in step with the cbP2P checkbox.
	 */
	private boolean isP2p;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//bind UDPService
		bindService(new Intent(ME, UDPService.class), conn, Context.BIND_AUTO_CREATE);
		
		// historyAddress is one comma-joined string; the other keys hold the values last saved by
		// savePwd or saveLocalPwd.
		SharedPreferences shareIn = getSharedPreferences("login", Context.MODE_PRIVATE);
		userName = shareIn.getString("loginName", "");
		userPwd = shareIn.getString("pwd", "");
		historyAddress = shareIn.getString("historyAddress",DEFAULT_DOMAIN);
		ipAddress = shareIn.getString("ip", "");
		serverAddress = shareIn.getString("serverAddress",DEFAULT_DOMAIN);
		isP2p = shareIn.getBoolean("isP2p", true);
		// The default port is UDPSocket.PORT when none has been saved.
		port = shareIn.getInt("port", UDPSocket.PORT);
		localPwd = shareIn.getString("localPwd", "");
		appVersion = Tools.getAppVersionName(ME);
		mHistoryAddress = new ArrayList<String>();
		
		// Example: "a.example,b.example" gives two entries. An absent key gives the single entry
		// DEFAULT_DOMAIN, while a stored empty string gives an empty list.
		if(historyAddress != null && historyAddress.length() > 0)
		{
			String []address = historyAddress.split(",");
			for (String string : address) 
			{
				mHistoryAddress.add(string);
			}
		}
		
		processLayout();
	}
	
	/**
	 * Inflates the layout and re-finds every view, so it also runs after configuration changes;
	 * view contents come from the fields, and listeners are attached again on the new views.
	 */
	private void processLayout()
	{
		setContentView(R.layout.login);
		txLogin = (TextView) findViewById(R.id.txLogin);
		cbSavePwd = (CheckBox) findViewById(R.id.cbLoginSavePwd);
		edtLoginAccount = (EditText) findViewById(R.id.edtLoginAccount);
		edtLoginPwd = (EditText) findViewById(R.id.edtLoginPwd);
		cbP2P = (CheckBox) findViewById(R.id.cbP2P);
		lloP2pLogin = (LinearLayout) findViewById(R.id.lloP2pLogin);
		edtLoginIp = (EditText) findViewById(R.id.edtLoginIp);
		edtLoginPort = (EditText) findViewById(R.id.edtLoginPort);
		edtLocalLoginPwd = (EditText) findViewById(R.id.edtLocalLoginPwd);
		TextView txtAppVersion = (TextView) findViewById(R.id.txtAppVersion);
		txtAppVersion.setText(appVersion);
		
		txtHaveGateway = (TextView) findViewById(R.id.have_gateway);
		txtHaveGateway.setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(Login.this, HaveGateway.class);
				startActivity(intent);
			}
		});
		
		btnBack = (ImageView) findViewById(R.id.btn_back);
		btnBack.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
		
		//设置复选框的状态
		cbSavePwd.setChecked(isSavePwd);
		// Both checkboxes are set before prepareListener attaches listeners, so these calls do not
		// fire the change handlers; setLoginMethod is called directly instead.
		cbP2P.setChecked(isP2p);
		setLoginMethod();
		
		edtLoginAccount.setText(userName);
		edtLoginPwd.setText(userPwd);
		edtLoginIp.setText(ipAddress);
		// The int port becomes text; the login path parses it back with Integer.parseInt.
		edtLoginPort.setText(port + "");
		edtLocalLoginPwd.setText(localPwd);
		
		// Places each cursor at the end of its prefilled text.
		edtLoginAccount.setSelection(edtLoginAccount.length());
		edtLocalLoginPwd.setSelection(edtLocalLoginPwd.length());
		edtLoginPwd.setSelection(edtLoginPwd.length());
		edtLoginIp.setSelection(edtLoginIp.length());
		edtLoginPort.setSelection(edtLoginPort.length());
		
		prepareListener();
	}
	
	public void prepareListener() 
	{
		txLogin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Reads the checkbox at click time so validation and the login branch agree on the
				// mode.
				isP2p = cbP2P.isChecked();
				
				// Checks run in order and the first failure shows its toast. UDP mode needs IP,
				// port and local password; account mode needs account and password. Example: in
				// UDP mode with IP and port both empty, only the IP toast appears.
				if(edtLoginAccount.getText().toString().trim().equals("") && !isP2p)
				{
					Toast.makeText(Login.this, R.string.qing_shu_ru_zhang_hao, Toast.LENGTH_SHORT).show();
				}
				else if(edtLoginIp.getText().toString().trim().equals("") && isP2p)
				{
					Toast.makeText(Login.this, R.string.qing_shu_ru_IP_di_zhi, Toast.LENGTH_SHORT).show();
				}
				else if(edtLoginPort.getText().toString().trim().equals("") && isP2p)
				{
					Toast.makeText(Login.this, R.string.qing_shu_ru_duan_kou, Toast.LENGTH_SHORT).show();
				}
				else if(edtLoginPwd.getText().toString().trim().equals("") && !isP2p)
				{
					Toast.makeText(Login.this, R.string.qing_shu_ru_mi_ma, Toast.LENGTH_SHORT).show();
				}
				else if(edtLocalLoginPwd.getText().toString().trim().equals("") && isP2p)
				{
					Toast.makeText(Login.this, R.string.qing_shu_ru_mi_ma, Toast.LENGTH_SHORT).show();
				}
				else if(!NetworkUtil.checkNetwork(Login.this))
				{
					(new AlertDialog.Builder(ME)).setTitle(R.string.ti_shi)
					.setMessage(R.string.wang_luo_bu_ke_yong).
					setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() 
					{
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
						}
					}).setNegativeButton(R.string.qu_xiao,new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							dialog.dismiss();
						}
					}).create().show();
				}
				else
				{
					//隐藏键盘
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the soft keyboard before the progress dialog appears.
					imm.hideSoftInputFromWindow(txLogin.getWindowToken(), 0);
					
					//登陆处理
					responseOnClickLogin();
				}
	    	}
		});
		
		cbP2P.setOnCheckedChangeListener(new OnCheckedChangeListener() 
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Keeps isP2p in step with the checkbox and switches the visible fields at once.
				isP2p = isChecked;
				setLoginMethod();
			}
		});
    	
    	cbSavePwd.setOnCheckedChangeListener(new OnCheckedChangeListener() 
    	{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				isSavePwd = isChecked;
			}
		});
	}
	
	/**
	 * UDP mode shows lloP2pLogin and the local password field and hides the account and account
	 * password fields; account mode reverses this.
	 */
	private void setLoginMethod()
	{
		lloP2pLogin.setVisibility(isP2p?View.VISIBLE: View.GONE);
		edtLoginAccount.setVisibility(isP2p?View.GONE: View.VISIBLE);
		edtLoginAccount.setVisibility(isP2p?View.GONE: View.VISIBLE);
		edtLocalLoginPwd.setVisibility(isP2p?View.VISIBLE: View.GONE);
		edtLoginPwd.setVisibility(isP2p?View.GONE: View.VISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 4, 3 and 2 are matched by onOptionsItemSelected; the third argument sets
		// display order.
		menu.add(0, 4, 1, R.string.yi_hu_duo_ji_she_zhi).setIcon(android.R.drawable.ic_menu_agenda);
		menu.add(0, 3, 2, R.string.wang_luo_she_zhi).setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, 2, 3, R.string.yu_ming_she_zhi).setIcon(android.R.drawable.ic_menu_edit);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) 
		{
			case 3:
				startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
				break;
			case 2:
				// Goes through onCreateDialog with id 1; Activity keeps the dialog it built and
				// shows it again on later calls.
				showDialog(1);
				break;
			case 4:
				// Edits the host address stored under "remoteIp", prefilled with the saved value
				// if there is one.
				final EditText edtHostName = new EditText(ME);
				edtHostName.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
				edtHostName.setSingleLine();
				SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
				String remoteIp = sp.getString("remoteIp", null);
				if(remoteIp != null)
				{
					edtHostName.setText(remoteIp);
					edtHostName.setSelection(remoteIp.length());
				}
				 new AlertDialog.Builder(ME)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.yi_hu_duo_ji_she_zhi)
				.setView(edtHostName)
				.setNegativeButton(R.string.qu_xiao,  new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which) {
						 try 
						 {
							// Sets the Dialog field mShowing back to true so dismiss() really
							// closes the dialog, even after the confirm button left it false.
							Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
							field.setAccessible(true);
							field.set(dialog, true);
							dialog.dismiss();
						} 
						catch (Exception e) {
						}
					}}).setNeutralButton(R.string.que_ding, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try 
							{
								// Setting mShowing to false makes the dismiss that follows the
								// button click do nothing, so the dialog stays open until valid
								// input is accepted below.
								Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
								field.setAccessible(true);
								field.set(dialog, false);
								String hostName = edtHostName.getText().toString();
								hostName = hostName.replaceAll(" ", "");
								boolean isModify = true;
								// isModify stays true for empty input or input rejected by
								// Tools.checkIPAddress, which shows the toast and leaves the
								// dialog open.
								if(hostName != null && "".equals(hostName) == false)
								{
									SharedPreferences sp = getSharedPreferences("login", Context.MODE_PRIVATE);
									String remoteIp = sp.getString("remoteIp", null);
									if(Tools.checkIPAddress(hostName))
									{
										//如果是新的IP地址，需要重新注册
										if(hostName.equals(remoteIp) == false)
										{
											SharedPreferences.Editor editor = sp.edit();
											editor.putString("remoteIp", hostName);
											editor.commit();
											myservice.startExtensionRegisterThread();
										}
										
										field.set(dialog, true);
										dialog.dismiss();
										isModify = false;
									}
								}
								
								if(isModify)
									Toast.makeText(ME, R.string.qing_shu_ru_zheng_que_de_ip_di_zhi, Toast.LENGTH_SHORT).show();
								
							} catch (Exception e) {
								
							}
					}}).show();
				break;
			default:
				break;
		}
		// Returns false for every item, including those handled here.
		return false;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) 
	{
		// The setting view is inflated once and reused; the history data and listener are set
		// again on every call.
		if(settingView == null)
		{
			settingView = getLayoutInflater().inflate(R.layout.alert_dialog_setting, null);
			edtUserServer = (ComboBox) settingView.findViewById(R.id.edtUserServer);
		}
		if(mHistoryAddress != null && mHistoryAddress.size() >0)
		{
			String[] address = new String[mHistoryAddress.size()];
			edtUserServer.setData(mHistoryAddress.toArray(address));
		}
		
		edtUserServer.setComboBoxListener(new ComboBoxListener() 
		{
			@Override
			public void onItemClick(int position) {}

			@Override
			public boolean onItemRemove(String item)
			{
				// Entries ending with DEFAULT_DOMAIN are kept and a toast is shown instead.
				if(item.endsWith(DEFAULT_DOMAIN))
				{
					Toast.makeText(ME, R.string.bu_neng_yi_chu_mo_ren_yu_ming, Toast.LENGTH_LONG).show();
					return false;
				}
				// Removes the item, then persists the list with isAdd false, so the current
				// serverAddress is not added back.
				mHistoryAddress.remove(item);
				saveHistoryAddress(false);
				return true;
			}
		});
		
		edtUserServer.setText(serverAddress);
		
		return new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.yu_ming_she_zhi)
			.setView(settingView).setPositiveButton(R.string.que_ding, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				// Declared outside the try so the same field can be reset before dismissing below.
				Field field = null;
				try 
				{
					field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, false);
				}
				catch (Exception e) {
				}

				// An empty or blank entry saves nothing and, with mShowing false, leaves the
				// dialog open.
				if (!edtUserServer.getText().trim().equals(""))
				{
					serverAddress = edtUserServer.getText().trim();
					SharedPreferences shareOut = getSharedPreferences("login", Context.MODE_PRIVATE);
					SharedPreferences.Editor sEdit = shareOut.edit();
					sEdit.putString("serverAddress", serverAddress);
					// The address is stored at once, but it is added to the history only after a
					// successful account login.
					sEdit.commit();
					
					try {
						field.set(dialog, true);
						dialog.dismiss();
					} catch (Exception e) {
					}
				}
			}
		}).setNegativeButton(R.string.qu_xiao, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				 try 
				 {
					Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
					field.setAccessible(true);
					field.set(dialog, true);
					dialog.dismiss();
				} 
				catch (Exception e) { }
			}}).create();
	}
	
	/**
	 * Account-mode success save: stores or removes loginName and pwd by isSavePwd, always stores
	 * serverAddress, and sets isP2p false so the next launch opens in account mode.
	 */
	public void savePwd(String loginName, String pwd) 
	{
		SharedPreferences shareOut = getSharedPreferences("login",Context.MODE_PRIVATE);
		SharedPreferences.Editor sEdit = shareOut.edit();
		if (isSavePwd) 
		{
			sEdit.putString("loginName", loginName);
			sEdit.putString("pwd", pwd);
		} 
		else 
		{
			sEdit.remove("loginName");
			sEdit.remove("pwd");
		}
		
		sEdit.putString("serverAddress", serverAddress);
		sEdit.putBoolean("isP2p", false);
		sEdit.commit();
	}
	
	/**
	 * UDP-mode success save: stores or removes ip, localPwd and port by isSavePwd, and sets isP2p
	 * true so the next launch opens in UDP mode.
	 */
	private void saveLocalPwd(String ip , String pwd, int port)
	{
		SharedPreferences shareOut = getSharedPreferences("login",Context.MODE_PRIVATE);
		SharedPreferences.Editor sEdit = shareOut.edit();
		if (isSavePwd) 
		{
			sEdit.putString("ip", ip);
			sEdit.putString("localPwd", pwd);
			sEdit.putInt("port", port);
		} 
		else 
		{
			sEdit.remove("ip");
			sEdit.remove("localPwd");
			sEdit.remove("port");
		}
		
		sEdit.putBoolean("isP2p", true);
		
		sEdit.commit();
	}
	
	/**
	 * Rebuilds the comma-joined history from mHistoryAddress. Example: list [a, b], serverAddress
	 * c, isAdd true gives "a,b,c," and then "a,b,c" after the trailing comma is removed. Only the
	 * stored string gains c; mHistoryAddress itself is unchanged.
	 */
	private void saveHistoryAddress(boolean isAdd)
	{
		SharedPreferences shareOut = getSharedPreferences("login",Context.MODE_PRIVATE);
		SharedPreferences.Editor sEdit = shareOut.edit();
		
		StringBuffer sb = new StringBuffer();
		for (String string : mHistoryAddress) 
		{
			sb.append(string).append(",");
		}
		
		if(isAdd && serverAddress != null && serverAddress.length() > 0)
		{
			if(mHistoryAddress.contains(serverAddress) == false)
			{
				sb.append(serverAddress).append(",");
			}
		}
		
		// An empty list stores an empty string, which the next onCreate reads as no history rather
		// than as DEFAULT_DOMAIN.
		if(sb.length() > 0)
		{
			sb.deleteCharAt(sb.length() - 1 );
		}
		
		sEdit.putString("historyAddress", sb.toString());
		sEdit.commit();
	}
	
	// 响应“登陆”（点击）
	public void responseOnClickLogin() 
	{
		if(isP2p)
		{
			// The callback is registered once and reused across attempts until a timeout clears
			// it.
			if(mCallBack == null)
			{
				mCallBack = new LoginCallBack();
				UDPSocket.addCallBack(mCallBack);
			}
			
			String loginPwd = edtLocalLoginPwd.getText().toString().trim();
			String ip = edtLoginIp.getText().toString().trim();
			int port = Integer.parseInt(edtLoginPort.getText().toString().trim());
			// The reply arrives asynchronously through LoginCallBack.onReceive rather than from
			// this call.
			UDPSocket.sendUdpData(ip, port, udpProtocol.remoteLogin(loginPwd, 0));
			// The TimeOutHandle constructor starts the thread itself.
			dialogThread = new TimeOutHandle();
		}
		else
		{
			String loginName = edtLoginAccount.getText().toString().trim();
			String pwd = edtLoginPwd.getText().toString().trim();
			
			HashMap<String, Object> param = new HashMap<String, Object>();
			param.put("loginName", loginName);
			param.put("pwd", pwd);
			url = "http://" + serverAddress + "/WebService/SysOpen_V2.asmx";
			
			thread = new LoginThread();
			thread.doStart(url, nameSpace, "ValidateHouseAll", param);
		}
		
		// Shown after either request has been dispatched; it is closed through hideDialog by the
		// result path.
		showDialog();
	}
	
	/** 显示dialog */
	private void showDialog()
	{
		// Not cancellable, so it stays up until hideDialog is called.
		if(progressDialog == null)
		{
			progressDialog = new ProgressDialog(ME);
			progressDialog.setIndeterminate(true);//设置ProgressDialog 的进度条是否不明确
			progressDialog.setCancelable(false);//设置ProgressDialog 是否可以按退回键取消
			progressDialog.setMessage(getString(R.string.zheng_zai_deng_lu));
			progressDialog.show();
		}
		else if(progressDialog.isShowing() == false)
		{
			progressDialog.show();
		}
	}
	
	/** 隐藏对话框*/
	private void hideDialog()
	{
		if(progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}
	
	/**
	 * Created during activity construction, so messages are handled on the main thread. 0 comes
	 * from an empty SOAP reply or a failed UDP verify, 1 from other LoginThread exceptions, 2 from
	 * a SOAP socket timeout, 5 from TimeOutHandle, and 6 after any UDP verify reply.
	 */
	Handler mHandler = new Handler() 
    {
		public void handleMessage(Message msg) 
		{
			switch (msg.what)
			{
				case 0:
					Toast.makeText(Login.this, R.string.yong_hu_ming_huo_mi_ma_cuo_wu, Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(Login.this, R.string.fu_wu_qi_di_zhi_bu_ke_yong, Toast.LENGTH_SHORT).show();
					break;
				case 2:
					Toast.makeText(Login.this, R.string.qing_qiu_chao_shi_qing_jian_cha_wang_luo, Toast.LENGTH_LONG).show();
					break;
				//登录超时
				case 5:
					Toast.makeText(Login.this, R.string.qing_qiu_chao_shi_qing_jian_cha, Toast.LENGTH_LONG).show();
					//隐藏dialog
					hideDialog();
					// Unregistering means late replies are ignored; the next UDP attempt registers
					// a new LoginCallBack.
					UDPSocket.removeCallBack(mCallBack);
					mCallBack = null;
					
					break;
				case 6:
					hideDialog();
					break;
				default:
					break;
			}
		};
	};

	/**
	 * Runs the SOAP call off the main thread; a new instance is made per attempt, and doStart
	 * stores the arguments before starting it.
	 */
	class LoginThread extends Thread 
	{
		private String methodName;
		private String url;
		private String nameSpace;
		private HashMap<String, Object> params;

		public void doStart(String url, String nameSpace, String methodName,
				HashMap<String, Object> params) {
			this.url = url;
			this.nameSpace = nameSpace;
			this.methodName = methodName;
			this.params = params;
			start();
		}

		public void run() 
		{
			try {
				SoapObject soapObject = (SoapObject) WSHelper.CallWebService(nameSpace, methodName, url, params);
				if (soapObject != null && soapObject.getPropertyCount() > 0)
				{
					if(soapObject.getPropertyCount() != 0)
					{
						// Builds HouseInfo from reply properties 0, 1 and 2.
						HouseInfo houseInfo = TurntoObject.getHouseInfo(
								(SoapObject) soapObject.getProperty(0),
								(SoapObject) soapObject.getProperty(1),
								(SoapObject) soapObject.getProperty(2));
						
						// A null houseInfo sends no message; the finally block still closes the
						// progress dialog.
						if (houseInfo != null)
						{
							String loginName = edtLoginAccount.getText().toString().trim();
							String pwd = edtLoginPwd.getText().toString().trim();
							// Credentials are saved and the address added to history before UHome
							// starts with the HouseInfo and isP2p false.
							savePwd(loginName, pwd);
							saveHistoryAddress(true);
							Intent intent = new Intent(ME, UHome.class);
							intent.putExtra("houseInfo", houseInfo);
							intent.putExtra("isP2p", false);
							startActivity(intent);
							finish();
						}
					}
				} 
				else 
				{
					// A null reply or one with no properties is reported as message 0.
					mHandler.sendEmptyMessage(0);
				}
			} 
			catch (SocketTimeoutException e)
			{
				mHandler.sendEmptyMessage(2);
			}
			catch (Exception e) 
			{
				mHandler.sendEmptyMessage(1);
				e.printStackTrace();
			}
			finally
			{
				// Runs on every outcome, so the progress dialog never stays up after the SOAP call
				// ends.
				hideDialog();
			}
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// Removes the callback only if one was registered, and unbinds only after the service has
		// connected.
		if(mCallBack != null)
		{
			UDPSocket.removeCallBack(mCallBack);
		}
		if(myservice != null)
		{
			unbindService(conn);
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ipAddress = edtLoginIp.getText().toString();
		localPwd = edtLocalLoginPwd.getText().toString();
		String p = edtLoginPort.getText().toString();
		if(p != null && "".equals(p) == false)
		{
			port = Integer.parseInt(p);
		}
		userName = edtLoginAccount.getText().toString();
		userPwd = edtLoginPwd.getText().toString();
		
		processLayout();
	}
	
	/** 登陆请求超时处理，超时后提示并停止等待回应*/
	private class TimeOutHandle extends Thread
	{
		public TimeOutHandle() 
		{
			start();
		}
		
		@Override
		public void run() 
		{
			try 
			{
				Thread.sleep(TIME_OUT_MILLISECOND);
				if(isInterrupted() == false)
				{
					mHandler.sendEmptyMessage(5);
				}
			}
			catch (InterruptedException e) 
			{
				
			}
		}
	}
	
	/**
	 * Stores the binder as IServicesBinder on connect and clears it on disconnect; onDestroy uses
	 * it to decide whether to unbind.
	 */
	private final class MyServiceConnection implements ServiceConnection
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) 
		{
			if(binder != null)
			{
				myservice = (IServicesBinder) binder;
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) 
		{
			myservice = null;
		}
		
	}
	
	/** UDP请求回调接口*/
	private class LoginCallBack implements CallBack
	{

		@Override
		public void onReceive(byte[] pack) 
		{
			// Only packets whose type read at offset 11 equals TP_VERIFYPWD are handled; all
			// others are ignored.
			int type = ByteConvert.getInt(pack, 11);
			int value = ByteConvert.getInt(pack, 15);
			if(type == PackType.TP_VERIFYPWD.getValue())
			{
				// Stops the pending timeout so message 5 is not sent after a reply.
				if(dialogThread != null)
				{
					dialogThread.interrupt();
					dialogThread = null;
				}
				//等于1，校验成功
				if(value == 1)
				{
					String localPsd = edtLocalLoginPwd.getText().toString().trim();
					String _ip = edtLoginIp.getText().toString().trim();
					// Values are re-read from the fields for the save and for the UHome extras.
					int _port = Integer.parseInt(edtLoginPort.getText().toString().trim());
					//保存密码
					saveLocalPwd(_ip, localPsd, _port);
					//登陆成功，进行界面跳转
					if(loginIntent == null)
					{
						loginIntent = new Intent(ME, UHome.class);
						loginIntent.putExtra("ip", _ip);
						loginIntent.putExtra("pwd", localPsd);
						loginIntent.putExtra("port", _port);
						loginIntent.putExtra("isP2p", true);
						startActivity(loginIntent);
						finish();
					}
				}
				else
				{
					mHandler.sendEmptyMessage(0);
				}
				
				// Sent after every verify reply, whether it succeeds or fails, to close the
				// progress dialog.
				mHandler.sendEmptyMessage(6);
			}
		}
	}
}
