#!/usr/bin/perl
# Rewrites AAR resources, written for aapt2 and newer frameworks, in place so that Debian's aapt 1
# (framework API 29) accepts them. Arguments: the output of `aapt dump resources framework-res.apk`,
# then the res folders.
use strict;
use warnings;
use File::Find;

my ($dump, @dirs) = @ARGV;
my %public;    # framework attributes that apps may use
open(my $fh, '<', $dump) or die "$dump: $!";
while (<$fh>) { $public{$1} = 1 if m{spec resource 0x\w+ android:attr/(\w+): flags=0x4}; }
close $fh;

my (@files, %macro);
find(sub { push @files, $File::Find::name if /\.xml$/ }, @dirs);
for my $f (@files) {    # material's <macro> definitions, inlined below
    next unless $f =~ m{/values[^/]*/[^/]+$};
    my $x = slurp($f);
    $macro{$1} = $2 while $x =~ m{<macro name="([^"]+)">\s*([^<]*?)\s*</macro>}g;
}
for my $f (@files) {
    my $x = slurp($f);
    my $orig = $x;
    $x =~ s{[?@]macro/([\w.]+)}{$macro{$1} // die "macro $1"}ge;
    $x =~ s{\@android:color/system_\w+}{#FF808080}g;
    $x =~ s{(\s)android:(\w+)="[^"]*"}{$public{$2} ? $&: ''}ge;
    if ($f =~ m{/values[^/]*/[^/]+$}) {
        $x =~ s{<macro name="[^"]+">[^<]*</macro>}{}g;
        $x =~ s{<id (name="[^"]+")\s*/>}{<item type="id" $1/>}g;
        $x =~ s{<id (name="[^"]+")\s*>\s*</id>}{<item type="id" $1/>}g;
        $x =~ s{<dimen( name="[^"]+")>([\d.]+%)</dimen>}{<item type="dimen"$1 format="fraction">$2</item>}g;
        $x =~ s{<item name="android:(\w+)"[^>]*>.*?</item>}{$public{$1} ? $& : ''}gse;
        $x =~ s{<declare-styleable\b.*?</declare-styleable>}{styleable($&)}gse;
    } else {
        $x =~ s{\@id/}{\@+id/}g;
        $x = qq{<?xml version="1.0" encoding="utf-8"?>\n<shape xmlns:android="http://schemas.android.com/apk/res/android"/>\n}
            if $x =~ /<aapt:attr/;
    }
    next if $x eq $orig;
    open(my $out, '>', $f) or die "$f: $!";
    print $out $x;
    close $out;
}

sub styleable {
    my ($s) = @_;
    my %seen;
    $s =~ s{<attr\b[^>]*?\bname="([\w:]+)"[^>]*?(/>|>.*?</attr>)}{attr($&, $1, \%seen)}gse;
    return $s;
}

sub attr {
    my ($a, $name, $seen) = @_;
    return '' if $seen->{$name}++;
    if ($name =~ /^android:(\w+)$/) {
        return $a =~ s/\sformat="[^"]*"//r if $public{$1};
        return qq{<attr name="android_$1" format="float"/>};
    }
    return $a;
}

sub slurp { local (@ARGV, $/) = @_; return <>; }
