/*
 * Shows an appointment-confirmation screen built from the extras of the launching intent, collects
 * the patient's choices through pick-list and text dialogs, and forwards everything to one of two
 * finishing screens. When the network flag is set, a delayed message to JzkHandler posts the
 * member id and hospital id to a server and pre-fills the card number from the reply. The
 * selection fields start as empty strings and are written only by the dialog callbacks. The
 * confirm button reads them in a fixed order and refuses to continue until the required ones are
 * set.
 */
package com.ellefen.yygh;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class Yyqr_Activity extends Activity {

	TextView tvTitle;
	/**
	 * Used for both the connect timeout and the socket read timeout of the card lookup.
	 */
	int TIMEOUT_MILLISEC = 10000;
	String hos_id, ordertype, pbsjtype, cardflag, dept_id, doc_id, is_expert,
			order_date, order_time;
	String hos_name, dept_name, doc_name, doc_regfee, show_order_time,
			show_time,scode;
	TextView tv_bdhz, tv_sfcz, tv_fzlx, tv_bq, tv_card;
	EditText et_bq, et_mzk;
	/**
	 * Created with the activity, so its messages are handled on the thread that built the
	 * activity.
	 */
	private JzkHandler mJzkHandler = new JzkHandler();
	/**
	 * The picked index is stored as-is in hz, so "0" means the first entry and "1" the second.
	 */
	String[] bdhzlist = { "外地患者", "本地患者" };
	String[] sfczlist = { "初诊", "复诊" };
	String[] fzlxlist = { "口腔科复诊", "产前检查", "术后复查", "其它科室复诊" };
	/**
	 * An empty string means "not chosen yet"; the confirm button checks for exactly that value.
	 */
	String hz = "", sfcz = "", fzlx = "", bq = "", ic_card = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Every value is read as a string, and the checks below compare them to text such as "0",
		// "1" or "".
		Bundle bundle = this.getIntent().getExtras();
		hos_id = bundle.getString("hos_id");
		ordertype = bundle.getString("ordertype");
		pbsjtype = bundle.getString("pbsjtype");
		cardflag = bundle.getString("cardflag");
		dept_id = bundle.getString("dept_id");
		doc_id = bundle.getString("doc_id");
		is_expert = bundle.getString("is_expert");
		order_date = bundle.getString("order_date");
		order_time = bundle.getString("order_time");
		show_order_time = bundle.getString("show_order_time");
		show_time = bundle.getString("show_time");
		hos_name = bundle.getString("hos_name");
		dept_name = bundle.getString("dept_name");
		doc_name = bundle.getString("doc_name");
		doc_regfee = bundle.getString("doc_regfee");
		scode = bundle.getString("scode");
		setContentView(R.layout.yyqr);
		// 监听返回按钮
		Button btnReturn = (Button) findViewById(R.id.topbar_btnReturn);
		btnReturn.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Without a connection the loading overlay keeps showing the connection message, and no
		// views are filled or listeners set, so only the return button works.
		if (!Yygh_App.isConnectNetwork) {
			this.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			this.findViewById(R.id.emptyProgress).setVisibility(View.GONE);
			this.findViewById(R.id.loadingText).setVisibility(View.GONE);
			this.findViewById(R.id.connText).setVisibility(View.VISIBLE);
		} else {
			this.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			// Keeps the overlay visible while the card lookup is queued; JzkHandler hides it when
			// the reply has been handled.
			mJzkHandler.sleep(500);
			tvTitle = (TextView) this.findViewById(R.id.topbar_tvTitle);
			tvTitle.setText(R.string.yyqr);
			TextView tv_yy = (TextView) this.findViewById(R.id.tv_yy);
			tv_yy.setText(hos_name);
			TextView tv_ks = (TextView) this.findViewById(R.id.tv_ks);
			tv_ks.setText(dept_name);
			TextView tv_ys = (TextView) this.findViewById(R.id.tv_ys);
			tv_ys.setText(doc_name);
			TextView tv_sj = (TextView) this.findViewById(R.id.tv_sj);

			// A show_time of "1" selects show_order_time; any other value is itself shown as the
			// time text, e.g. order_date followed by "日 " and show_time.
			if (show_time.equals("1")) {
				tv_sj.setText(order_date + "日 " + show_order_time);
			} else {
				tv_sj.setText(order_date + "日 " + show_time);
			}
			TextView tv_fy = (TextView) this.findViewById(R.id.tv_fy);
			// An empty fee is shown as unknown; otherwise the currency unit is appended.
			if (doc_regfee.equals("")) {
				tv_fy.setText("未知");
			} else {
				tv_fy.setText(doc_regfee + "元");
			}
			tv_bdhz = (TextView) this.findViewById(R.id.tv_bdhz);
			tv_sfcz = (TextView) this.findViewById(R.id.tv_sfcz);
			tv_fzlx = (TextView) this.findViewById(R.id.tv_fzlx);
			tv_bq = (TextView) this.findViewById(R.id.tv_bq);
			tv_card = (TextView) this.findViewById(R.id.tv_card);
			// Only "0" hides the card row; any other value shows it, but the confirm check
			// requires a card only when the value is "1".
			if (cardflag.equals("0")) {
				this.findViewById(R.id.rlcard).setVisibility(View.GONE);
			} else {
				this.findViewById(R.id.rlcard).setVisibility(View.VISIBLE);
			}

			RelativeLayout rlbdhz = (RelativeLayout) findViewById(R.id.rlbdhz);
			rlbdhz.setOnClickListener(new RelativeLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(Yyqr_Activity.this)
							.setTitle("选择患者所在地")
							.setItems(bdhzlist,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Unlike the other two pickers, no offset is added
											// here.
											hz = Integer.toString(which);
											tv_bdhz.setText(bdhzlist[which]);
										}

									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			});

			RelativeLayout rlsfcz = (RelativeLayout) findViewById(R.id.rlsfcz);
			rlsfcz.setOnClickListener(new RelativeLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(Yyqr_Activity.this)
							.setTitle("选择就诊类别")
							.setItems(sfczlist,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Stored one-based: picking the second item (which =
											// 1) gives "2", the value the confirm check treats as
											// a follow-up visit.
											sfcz = Integer.toString(which + 1);
											tv_sfcz.setText(sfczlist[which]);
											// The follow-up type row is shown only for a follow-up
											// visit. Switching back to a first visit hides it but
											// leaves any earlier fzlx value in place.
											if(which==0){
												findViewById(R.id.rlfzlx).setVisibility(View.GONE);
											}else{
												findViewById(R.id.rlfzlx).setVisibility(View.VISIBLE);
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			});

			RelativeLayout rlfzlx = (RelativeLayout) findViewById(R.id.rlfzlx);
			rlfzlx.setOnClickListener(new RelativeLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(Yyqr_Activity.this)
							.setTitle("选择复诊类型")
							.setItems(fzlxlist,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// One-based code, so the fourth entry gives "4".
											fzlx = Integer.toString(which + 1);
											tv_fzlx.setText(fzlxlist[which]);
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).show();
				}
			});

			RelativeLayout rlbq = (RelativeLayout) findViewById(R.id.rlbq);
			rlbq.setOnClickListener(new RelativeLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					BqDialog();
				}
			});

			RelativeLayout rlcard = (RelativeLayout) findViewById(R.id.rlcard);
			rlcard.setOnClickListener(new RelativeLayout.OnClickListener() {
				@Override
				public void onClick(View v) {
					MzkDialog();
				}
			});

			Button btn_ok = (Button) findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checks run in this order and stop at the first gap: locality, visit kind,
					// follow-up type (only when sfcz is "2"), then card number (only when cardflag
					// is "1").
					if (hz.equals("")) {
						Toast.makeText(getApplicationContext(), "请先选择是否为本地患者？",
								Toast.LENGTH_SHORT).show();
					} else if (sfcz.equals("")) {
						Toast.makeText(getApplicationContext(), "请先选择是否为初诊？",
								Toast.LENGTH_SHORT).show();
					} else if (sfcz.equals("2") && fzlx.equals("")) {
						Toast.makeText(getApplicationContext(), "请先选择复诊类型",
								Toast.LENGTH_SHORT).show();
					}else if(cardflag.equals("1") && ic_card.equals("")){
						Toast.makeText(getApplicationContext(), "请选择就诊卡号",
								Toast.LENGTH_SHORT).show();
					} else {
						// Passes the raw codes on together with the display names, so the next
						// screen can both submit and show the booking.
						Bundle bundle = new Bundle();
						bundle.putString("id", Login_Activity.member_id);
						bundle.putString("hos_id", hos_id);
						bundle.putString("dept_id", dept_id);
						bundle.putString("doc_id", doc_id);
						bundle.putString("cardflag", cardflag);
						bundle.putString("pbsjtype", pbsjtype);
						bundle.putString("order_date", order_date);
						bundle.putString("order_time", order_time);
						bundle.putString("fzflag", sfcz);
						bundle.putString("bdflag", hz);
						bundle.putString("fztype", fzlx);
						bundle.putString("is_expert", is_expert);
						bundle.putString("ic_card", ic_card);
						bundle.putString("illness", bq);
						bundle.putString("hos_name", hos_name);
						bundle.putString("dept_name", dept_name);
						bundle.putString("doc_name", doc_name);
						bundle.putString("doc_regfee", doc_regfee);
						bundle.putString("show_order_time", show_order_time);
						bundle.putString("show_time", show_time);
						// A pbsjtype of "1" also passes scode and opens the other finishing
						// screen; any other value goes to the default one.
						if(pbsjtype.equals("1")){
							bundle.putString("scode", scode);
							Intent i = new Intent(Yyqr_Activity.this,
									Yy_ss_finish_Activity.class);
							i.putExtras(bundle);
							startActivity(i);
						}else{
							Intent i = new Intent(Yyqr_Activity.this,
									Yyfinish_Activity.class);
							i.putExtras(bundle);
							startActivity(i);
						}
					}
				}
			});

			Button btn_cancel = (Button) findViewById(R.id.btn_cancel);
			btn_cancel.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		}

	}

	// Layout->EditText->Dialog
	// 病情描述输入对话框
	public void BqDialog() {
		// Builds a fresh input dialog on each call, prefilled with the current description so
		// earlier text can be edited.
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View Vbq = inflater.inflate(R.layout.bq, null);
		et_bq = (EditText) Vbq.findViewById(R.id.et_bq);
		et_bq.setText(bq);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Yyqr_Activity.this);
		builder.setView(Vbq);
		builder.setTitle("病情描述");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only the confirm button saves the text; cancel leaves bq and the label
						// unchanged.
						bq = et_bq.getText().toString();
						tv_bq.setText(bq);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	

	// Layout->EditText->Dialog
	// 就诊卡号输入对话框
	public void MzkDialog() {
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View Vmzk = inflater.inflate(R.layout.mzk, null);
		et_mzk = (EditText) Vmzk.findViewById(R.id.et_mzk);
		// Prefilled with the current number, which may already come from the server lookup.
		et_mzk.setText(ic_card);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				Yyqr_Activity.this);
		builder.setView(Vmzk);
		builder.setTitle("输入" + hos_name + "就诊卡");
		builder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// No check is made here, so confirming an empty field clears the card
						// number and makes the confirm check fail again when a card is required.
						ic_card = et_mzk.getText().toString();
						tv_card.setText(ic_card);
					}
				});
		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	// 处理程序类
	class JzkHandler extends Handler {
		/**
		 * Runs the card lookup when the delayed message arrives. The request body and a "json"
		 * header both carry the same JSON text.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				// JSON交换
				JSONObject json = new JSONObject();
				json.put("id", Login_Activity.member_id);
				json.put("hos_id", hos_id);
				HttpParams httpParams = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParams,
						TIMEOUT_MILLISEC);
				HttpConnectionParams.setSoTimeout(httpParams, TIMEOUT_MILLISEC);
				HttpClient client = new DefaultHttpClient(httpParams);
				String url = "http://www.booking-service.example/App/Yygh/Android/Php/hos_mzk.php";
				HttpPost request = new HttpPost(url);
				request.setEntity(new ByteArrayEntity(json.toString().getBytes(
						"UTF8")));
				request.setHeader("json", json.toString());
				HttpResponse response = client.execute(request);
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					String result = RestClient.convertStreamToString(instream);

					// 回写到屏幕
					result = result.replace("\n", "");
					// Newlines are stripped first, so a reply of "error" followed by a newline
					// still matches. On "error" the number is cleared and the label is left as it
					// was; any other text becomes the card number.
					if (result.equals("error")) {
						ic_card = "";
					} else {
						ic_card = result;
						tv_card = (TextView) findViewById(R.id.tv_card);
						tv_card.setText(ic_card);
					}
				}
				// 取消等待框
				findViewById(android.R.id.empty).setVisibility(View.GONE);
			} catch (Exception e) {
				// Any failure (JSON, I/O or timeout) swaps the overlay to the connection message
				// and leaves it in place.
				findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
				findViewById(R.id.emptyProgress).setVisibility(View.GONE);
				findViewById(R.id.loadingText).setVisibility(View.GONE);
				findViewById(R.id.connText).setVisibility(View.VISIBLE);
			}

		}

		/**
		 * Removing pending messages with the same code first keeps at most one lookup queued, so
		 * repeated calls only reset the delay.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMillis);
		}
	}

}
