/*
 * Payment prompt shown during registration. Its one button launches a PayTask for 200. A
 * successful result's payload bundle is forwarded unchanged as extras to PayConfirmationActivity,
 * which reads "b.url", "b.merch_url" and "b.payload" from it.
 */
package ru.e2.view.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.e2.async.OnTaskCompleteListener;
import ru.e2.async.PayTask;
import ru.e2.async.Task;
import ru.e2.model.Result;
import ru.e2.newnarodtelefon.R;

public class RegisterPayActivity extends CoreActivity implements View.OnClickListener,
      OnTaskCompleteListener {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register_pay);
    findViewById(R.id.refill_200).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    taskManager.launchTask(new PayTask(this, this, 200));
  }

  @Override
  public void onBackPressed() {
  }

  @Override
  public void onTaskComplete(Task task) {
    // On failure nothing happens, so the user can tap the button again.
    if ("task.pay".equals(task.getKey()) && task.getResult().getResult() == Result.SUCCESS) {
      Bundle bundle = task.getResult().getPayload();
      Intent intent = new Intent(this, PayConfirmationActivity.class);
      intent.putExtras(bundle);
      startActivity(intent);
      finish();
    }
  }
}
