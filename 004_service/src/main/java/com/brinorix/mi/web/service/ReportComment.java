/*
 * Serializable record of one comment on a report: ids, author, title, text, status and two dates.
 * Every field starts null and is set only through setters.
 */
package com.brinorix.mi.web.service;

import java.io.Serializable;

public class ReportComment implements Serializable  {
 	public static final String cvsId = "$Id: ReportComment.java,v 1.3 2011-10-12 05:50:35 devuser2 Exp $";   

    /**
     * Report Id
     */
    private Integer ReportId = null;

    private Integer AuthorId = null;

    private String Author = null;

    /**
     * Both dates are kept as plain strings with no parsing or format check, so their format
     * depends on whoever sets them.
     */
    private String CommentDate = null;

    private String LastActivityDate = null;
    
    private String Title= null;
    
    private String Comment= null;

    private Integer CommentId= null;
    
    /**
     * Held independently of CommentId; nothing in this class checks that the two differ or that
     * the referenced id exists.
     */
    private Integer ParentCommentId= null;
    
    /**
     * Free text; no set of allowed status values is enforced here.
     */
    private String StatusCode = null;
    
	public Integer getReportId() {
		return ReportId;
	}

	public void setReportId(Integer reportId) {
		ReportId = reportId;
	}
    
	public Integer getAuthorId() {
		return AuthorId;
	}
    
	public void setAuthorId(Integer authorId) {
		AuthorId = authorId;
	}
    
	public String getAuthor() {		
		return Author;
	}
    
	public void setAuthor(String author) {
		this.Author = author;
	}
    
	public String getCommentDate() {
		return CommentDate;
	}
    
	public void setCommentDate(String commentDate) {
    	CommentDate = commentDate;
	}
    
	public String getTitle() {
		return Title;
	}
    
	public void setTitle(String title) {
    	Title = title;
	}
    
	public String getComment() {
		return Comment;
	}
    
	public void setComment(String comment) {
    	Comment = comment;
	}
    
	public Integer getCommentId() {
		return CommentId;
	}
    
	public void setCommentId(Integer commentId) {
    	CommentId = commentId;
	}
    
	public Integer getParentCommentId() {
		return ParentCommentId;
	}
    
	/**
	 * The parameter is named commentId, but only ParentCommentId is written, so CommentId stays
	 * unchanged.
	 */
	public void setParentCommentId(Integer commentId) {
    	ParentCommentId = commentId;
	}
    
	public String getStatusCode() {
		return StatusCode;
	}
    
	public void setStatusCode(String statusCode) {
    	StatusCode = statusCode;
	}

	public void setLastActivityDate(String lastActivityDate) {
		this.LastActivityDate = lastActivityDate;
	}

	public String getLastActivityDate() {
		return LastActivityDate;
	}
	
}
