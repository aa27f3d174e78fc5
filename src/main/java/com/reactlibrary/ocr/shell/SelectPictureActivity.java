package com.reactlibrary.ocr.shell;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.reactlibrary.ocr.util.ImageUtil;

import java.io.IOException;
import java.util.HashMap;

/**
 * Lets the user pick a picture with the system picker, crops it in CutPicture into filePath +
 * fileName, and returns RESULT_OK with the "resultMap" extra {uri, uriPng}. A cancelled pick or
 * crop returns RESULT_CANCELED with no data.
 */
public class SelectPictureActivity extends Activity {
  private static final int PICK_PICTURE = 1;
  private static final int CUT_PICTURE = 2;
  private String fileName;
  private String filePath;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    fileName = getIntent().getStringExtra("fileName");
    filePath = getIntent().getStringExtra("filePath");
    if (savedInstanceState == null) {
      Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
      pick.setType("image/*");
      startActivityForResult(pick, PICK_PICTURE);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode != RESULT_OK || data == null) {
      cancel();
    } else if (requestCode == PICK_PICTURE) {
      // CutPicture reads a file, so the picked picture is copied beside the crop first.
      String picked = filePath + "picked_" + fileName;
      try {
        ImageUtil.initDir(filePath);
        ImageUtil.copyFile(getContentResolver().openInputStream(data.getData()), picked);
      } catch (IOException | RuntimeException e) {
        cancel();
        return;
      }
      Intent cut = new Intent(this, CutPicture.class);
      cut.putExtra("imageUri", data.getData().toString());
      cut.putExtra("imageUriTemp", picked);
      cut.putExtra("path", filePath);
      cut.putExtra("name", fileName);
      startActivityForResult(cut, CUT_PICTURE);
    } else {
      HashMap<String, String> resultMap = new HashMap<>();
      resultMap.put("uri", data.getStringExtra("pictureURI"));
      resultMap.put("uriPng", data.getStringExtra("uriPng"));
      Intent result = new Intent();
      result.putExtra("resultMap", resultMap);
      setResult(RESULT_OK, result);
      finish();
    }
  }

  private void cancel() {
    setResult(RESULT_CANCELED);
    finish();
  }
}
