/*
 * Plain entity whose notes and photo live in an in-memory writer and byte buffer instead of a
 * String and an array. Each *Out getter replaces the buffer with a new empty one, so writing
 * through it replaces what was stored. Each *In getter returns a fresh reader over the current
 * content. setNotes and setPhoto write through the Out getters, and getNotes and getPhoto read the
 * buffer's content.
 */
package com.selberix.hibernate.example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Root entity of the example (see Person.hbm.xml). code has no setter, tags is stored as one
 * comma-joined column, and Notes and Photo are read from get<name>In and written to get<name>Out.
 */
public class Person {
  private Integer id;
  private String name;
  private String code;
  /**
   * Starts as an empty list, but setTags also accepts null, which toString then prints as null.
   */
  private List tags = new ArrayList();
  private StringWriter notes = new StringWriter();
  private ByteArrayOutputStream photo = new ByteArrayOutputStream();

  public Person() {
  }
  public Person(String name, String code) {
    this.name = name;
    this.code = code;
  }
  public Integer getId() {
    return id;
  }
  public void setId(Integer id) {
    this.id = id;
  }
  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  public String getCode() {
    return code;
  }
  public List getTags() {
    return tags;
  }
  public void setTags(List tags) {
    this.tags = tags;
  }
  public Reader getNotesIn() {
    return new StringReader(notes.toString());
  }
  public StringWriter getNotesOut() {
    // A writer handed out earlier stops affecting this entity once a new one replaces it.
    notes = new StringWriter();
    return notes;
  }
  public String getNotes() {
    return notes.toString();
  }
  public void setNotes(String text) {
    getNotesOut().write(text);
  }
  public InputStream getPhotoIn() {
    return new ByteArrayInputStream(photo.toByteArray());
  }
  public ByteArrayOutputStream getPhotoOut() {
    // Like getNotesOut, every call discards the earlier bytes.
    photo = new ByteArrayOutputStream();
    return photo;
  }
  public byte[] getPhoto() {
    return photo.toByteArray();
  }
  public void setPhoto(byte[] data) {
    // A null array throws NullPointerException at data.length.
    getPhotoOut().write(data, 0, data.length);
  }
  public String toString() {
    return getClass().getSimpleName()+" #"+id+" name="+name+" code="+code+" tags="+tags
        +" notes="+getNotes()+" photo="+Arrays.toString(getPhoto());
  }
}
