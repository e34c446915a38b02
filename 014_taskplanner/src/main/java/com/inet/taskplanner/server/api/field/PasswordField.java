package com.inet.taskplanner.server.api.field;

import com.inet.annotations.JsonData;
import com.inet.annotations.PublicApi;
import com.inet.lib.util.Encryption;

import java.io.IOException;

import javax.annotation.SuppressFBWarnings;

/**
 * Password input field for task.
 */
@JsonData
@PublicApi
public class PasswordField extends Field
{
  /**
   * if a value is set, in an edit mode the {@link #placeholderIfValueSet} string will be present instead of the real value.
   */
  private String placeholderIfValueSet;
  
  /**
   * if true, the password is a text area.
   */
  private boolean asTextArea;

  /**
   * Password input for task.
   *
   * @param key the task-field key
   * @param label the display name
   */
  public PasswordField(String key, String label)
  {
    super(FieldType.PASSWORD, key, label);
  }
  
  /**
   * Password input for task with a set placeholder and text area.
   *
   * @param key the task-field key
   * @param label the display name
   * @param placeholderIfValueSet if a value is set, in an edit mode the placeholderIfValueSet string will be present instead of the real value.
   * @return PasswordField
   */
  public static PasswordField passwordFieldAsTextArea(String key, String label, String placeholderIfValueSet)
  {
    // placeholderIfValueSet and asTextArea are only set here. The plain constructor leaves them
    // null and false.
    PasswordField passwordField = new PasswordField(key, label);
    passwordField.placeholderIfValueSet = placeholderIfValueSet;
    passwordField.asTextArea = true;
    return passwordField;
  }

  /**
   * encode the password.
   *
   * @param plainPassword the plain password
   * @return the encoded password
   * @throws IOException if the password could not be encoded
   */
  @SuppressFBWarnings(value = {"CIPHER_INTEGRITY","PADDING_ORACLE"}, justification = "Password is not stored in plain text.")
  public static String encodePassword( String plainPassword ) throws IOException {
    return Encryption.encodePassword( plainPassword );
  }

  /**
   * decode the password.
   *
   * @param encodedPassword the encoded password
   * @return the plain password
   * @throws IOException if the password could not be decoded
   */
  @SuppressFBWarnings(value = {"CIPHER_INTEGRITY","PADDING_ORACLE"}, justification = "Password is not stored in plain text.")
  public static String decodePassword( String encodedPassword ) throws IOException {
    return Encryption.decodePassword( encodedPassword );
  }
}
