/*
 * One operator's entry in a multi-entry text component. It records who wrote it (operator,
 * operation, name, organisation), the text with an HTML flag and a time, image and thumbnail
 * strings, certificate and signature fields, the user agent, and editable and self flags. Plain
 * bean with no validation, so every field is stored as given.
 */
package net.galnenia.valmiki.form.components;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

/**
 * 多行文字中一次操作的意见
 */
public class ParallelTextItem implements Serializable {

	private static final long serialVersionUID = -5861349272648312540L;

	/**
	 * Null until generateId or setId is called.
	 */
	private String id;
	private String operator;
	private String operationId;
	private String operatorName;
	private String orgName;
	private String orgId;
	private String text;
	private boolean html;
	/**
	 * Date is mutable and is kept as the same instance that was passed in, so changes made through
	 * a shared reference show here.
	 */
	private Date time;
	/**
	 * The image, three thumbnail and original-image strings are independent; nothing in this class
	 * keeps them consistent.
	 */
	private String image;
	private String thumb;
	private String thumb1;
	private String thumb2;
	private String originalImage;
	private String cert;
	private String certType;
	private String sign;
	private String userAgent;
	private String signUrl;
	/**
	 * Both flags default to false.
	 */
	private boolean editable;
	private boolean self;

	/**
	 * 生成新的编号
	 */
	public void generateId() {
		// A random UUID with hyphens removed gives 32 lowercase hex characters, which makes a
		// fresh id for each call.
		this.id = UUID.randomUUID().toString().replace("-", "");
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public String getOperationId() {
		return operationId;
	}

	public void setOperationId(String operationId) {
		this.operationId = operationId;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public void setOperatorName(String operatorName) {
		this.operatorName = operatorName;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isHtml() {
		return html;
	}

	public void setHtml(boolean html) {
		this.html = html;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getThumb1() {
		return thumb1;
	}

	public void setThumb1(String thumb1) {
		this.thumb1 = thumb1;
	}

	public String getThumb2() {
		return thumb2;
	}

	public void setThumb2(String thumb2) {
		this.thumb2 = thumb2;
	}

	public String getOriginalImage() {
		return originalImage;
	}

	public void setOriginalImage(String originalImage) {
		this.originalImage = originalImage;
	}

	public String getCert() {
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getSignUrl() {
		return signUrl;
	}

	public void setSignUrl(String signUrl) {
		this.signUrl = signUrl;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public boolean isSelf() {
		return self;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}
}
