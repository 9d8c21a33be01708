/*
 * Plain fastjson bean for one new-reply message: three fields are bound to explicit JSON keys
 * through @JSONField, and getters and setters expose all four values as strings.
 */
package app.telmevia.zhiyu.activity.message.bean;

import com.alibaba.fastjson.annotation.JSONField;

public class MessageNewReply {
	@JSONField(name = "id")
	private String id;
	@JSONField(name = "answer_count")
    private String answerCount;
    @JSONField(name = "content")
    private String content;
    
    private String newAnswerCount;
    
    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getAnswerCount() {
		return answerCount;
	}
	public void setAnswerCount(String answerCount) {
		this.answerCount = answerCount;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getNewAnswerCount() {
		return newAnswerCount;
	}
	public void setNewAnswerCount(String newAnswerCount) {
		this.newAnswerCount = newAnswerCount;
	}
}
