-- Schema of the example. hb_employee inherits every column of hb_person, and its rows show in
-- hb_person, as CacheDualTablePersister expects. notes and photo hold large objects.
drop table if exists hb_employee;
drop table if exists hb_person;
create table hb_person (id serial primary key, kind varchar(255), name varchar(50), code varchar(20),
  tags varchar(255), notes oid, photo oid);
create table hb_employee (salary integer, primary key (id)) inherits (hb_person);
