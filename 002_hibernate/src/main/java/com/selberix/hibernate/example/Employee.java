package com.selberix.hibernate.example;

/**
 * Joined subclass of {@link Person}, kept in its own table that inherits the root table.
 */
public class Employee extends Person {
  private int salary;

  public Employee() {
  }
  public Employee(String name, String code, int salary) {
    super(name, code);
    this.salary = salary;
  }
  public int getSalary() {
    return salary;
  }
  public void setSalary(int salary) {
    this.salary = salary;
  }
  public String toString() {
    return super.toString()+" salary="+salary;
  }
}
